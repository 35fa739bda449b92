/*
 * What the stand-in for the program's native core (solcore.c) keeps of the TLS sockets, for the
 * host that drives them (solhost.c).
 */
#include <jni.h>

#define SOL_STORAGE_IDS 16

/* One socket as handed over by its registerFunctionForNativeCode */
typedef struct
{
	jobject object;
	jclass socketClass;
	char *readBuffer;
	char *writeBuffer;
	jlong writeCapacity;
} SolSocket;

extern SolSocket solTerminal;
extern SolSocket solStorage[SOL_STORAGE_IDS];
extern jclass solStorageClass;

JNIEXPORT void JNICALL Java_tw_com_evvelio_ssl_SSLSocketClient_registerFunctionForNativeCode(JNIEnv *env, jobject self,
		jclass socketClass, jobject readBuffer, jobject writeBuffer);
JNIEXPORT void JNICALL Java_tw_com_evvelio_ssl_SSLSocketVirtualStorageClient_registerFunctionForNativeCode(JNIEnv *env,
		jobject self, jclass socketClass, jobject readBuffer, jobject writeBuffer, jint id);
JNIEXPORT void JNICALL Java_tw_com_evvelio_ssl_SSLSocketVirtualStorageClient_initForNativeCode(JNIEnv *env, jclass socketClass);
