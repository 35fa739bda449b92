/*
 * Stand-in for the program's native core (C, not in this repository), JNI side: it keeps what the TLS
 * socket classes hand over, global refs to the object and its class and the addresses of the direct
 * read and write buffers, per storage id, so that a host (solhost.c) can drive sslWrite and sslRead.
 */
#include "solcore.h"

SolSocket solTerminal;
SolSocket solStorage[SOL_STORAGE_IDS];
jclass solStorageClass;

static void keep(JNIEnv *env, SolSocket *socket, jobject object, jclass socketClass, jobject readBuffer, jobject writeBuffer)
{
	if (socket->object != NULL)
	{
		(*env)->DeleteGlobalRef(env, socket->object);
		(*env)->DeleteGlobalRef(env, socket->socketClass);
	}
	socket->object = (*env)->NewGlobalRef(env, object);
	socket->socketClass = (*env)->NewGlobalRef(env, socketClass);
	socket->readBuffer = (*env)->GetDirectBufferAddress(env, readBuffer);
	socket->writeBuffer = (*env)->GetDirectBufferAddress(env, writeBuffer);
	socket->writeCapacity = (*env)->GetDirectBufferCapacity(env, writeBuffer);
}

JNIEXPORT void JNICALL Java_tw_com_evvelio_ssl_SSLSocketClient_registerFunctionForNativeCode(JNIEnv *env, jobject self,
		jclass socketClass, jobject readBuffer, jobject writeBuffer)
{
	keep(env, &solTerminal, self, socketClass, readBuffer, writeBuffer);
}

JNIEXPORT void JNICALL Java_tw_com_evvelio_ssl_SSLSocketVirtualStorageClient_registerFunctionForNativeCode(JNIEnv *env,
		jobject self, jclass socketClass, jobject readBuffer, jobject writeBuffer, jint id)
{
	if (id >= 0 && id < SOL_STORAGE_IDS)
	{
		keep(env, &solStorage[id], self, socketClass, readBuffer, writeBuffer);
	}
}

JNIEXPORT void JNICALL Java_tw_com_evvelio_ssl_SSLSocketVirtualStorageClient_initForNativeCode(JNIEnv *env, jclass socketClass)
{
	solStorageClass = (*env)->NewGlobalRef(env, socketClass);
}
