/*
 * Example host: stands in for the program's native core (C, not in this repository) where it drives
 * the TLS sockets. It starts a JVM on target/classes, binds the natives to libsolcore, and sends each
 * TEXT as a line, printing the reply, first on the terminal socket, then on a virtual-storage socket.
 * Usage: solhost IP PORT SECTYPE TEXT...
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "solcore.h"

#define STORAGE_ID 0

/* Prints and clears a pending Java exception; returns 1 when there was one */
static int failed(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
	{
		return 0;
	}
	(*env)->ExceptionDescribe(env);
	return 1;
}

/* Connects, sends each text through the write buffer, prints each reply from the read buffer, disconnects */
static void talk(JNIEnv *env, jobject object, SolSocket *socket, int count, char **texts)
{
	jclass socketClass = socket->socketClass;
	jmethodID sslWrite = (*env)->GetMethodID(env, socketClass, "sslWrite", "(I)I");
	jmethodID sslRead = (*env)->GetMethodID(env, socketClass, "sslRead", "(I)I");

	if (!(*env)->CallBooleanMethod(env, object, (*env)->GetMethodID(env, socketClass, "connect", "()Z")))
	{
		printf("connect failed\n");
		return;
	}
	for (int i = 0; i < count; i++)
	{
		int length = strlen(texts[i]) + 1;
		int received;

		if (length > socket->writeCapacity)
		{
			printf("too long for the write buffer: %s\n", texts[i]);
			continue;
		}
		memcpy(socket->writeBuffer, texts[i], length - 1);
		socket->writeBuffer[length - 1] = '\n';
		(*env)->CallIntMethod(env, object, sslWrite, length);
		received = (*env)->CallIntMethod(env, object, sslRead, 4096);
		/* The reply is a whole line: print it as one */
		printf("reply: %.*s\n", received > 0 ? received - 1 : 0, socket->readBuffer);
	}
	(*env)->CallBooleanMethod(env, object, (*env)->GetMethodID(env, socketClass, "disconnect", "()Z"));
}

int main(int argc, char **argv)
{
	JavaVM *jvm;
	JNIEnv *env;
	JavaVMOption options[] = {{"-Djava.class.path=target/classes"}};
	JavaVMInitArgs vmArgs = {JNI_VERSION_1_8, 1, options, JNI_FALSE};
	JNINativeMethod terminalNatives[] = {
		{"registerFunctionForNativeCode", "(Ljava/lang/Class;Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;)V",
			Java_tw_com_evvelio_ssl_SSLSocketClient_registerFunctionForNativeCode}};
	JNINativeMethod storageNatives[] = {
		{"registerFunctionForNativeCode", "(Ljava/lang/Class;Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;I)V",
			Java_tw_com_evvelio_ssl_SSLSocketVirtualStorageClient_registerFunctionForNativeCode},
		{"initForNativeCode", "()V", Java_tw_com_evvelio_ssl_SSLSocketVirtualStorageClient_initForNativeCode}};
	jclass terminalClass, storageClass;
	jstring ip;
	jint port, secType, code;
	jobject socket;

	if (argc < 4)
	{
		fprintf(stderr, "usage: solhost IP PORT SECTYPE TEXT...\n");
		return 2;
	}
	setvbuf(stdout, NULL, _IOLBF, 0);
	if (JNI_CreateJavaVM(&jvm, (void **) &env, &vmArgs) != JNI_OK)
	{
		return 1;
	}
	terminalClass = (*env)->FindClass(env, "tw/com/evvelio/ssl/SSLSocketClient");
	storageClass = (*env)->FindClass(env, "tw/com/evvelio/ssl/SSLSocketVirtualStorageClient");
	if (failed(env))
	{
		return 1;
	}
	(*env)->RegisterNatives(env, terminalClass, terminalNatives, 1);
	(*env)->RegisterNatives(env, storageClass, storageNatives, 2);
	(*env)->CallStaticVoidMethod(env, storageClass, (*env)->GetStaticMethodID(env, storageClass, "initForNativeCode", "()V"));

	ip = (*env)->NewStringUTF(env, argv[1]);
	port = atoi(argv[2]);
	secType = atoi(argv[3]);

	/* The terminal socket */
	socket = (*env)->NewObject(env, terminalClass,
			(*env)->GetMethodID(env, terminalClass, "<init>", "(Ljava/lang/String;II)V"), ip, port, secType);
	if (!failed(env))
	{
		jstring secName = (*env)->CallObjectMethod(env, socket,
				(*env)->GetMethodID(env, terminalClass, "getSecName", "()Ljava/lang/String;"));
		const char *name = (*env)->GetStringUTFChars(env, secName, NULL);

		printf("terminal: %s\n", name);
		(*env)->ReleaseStringUTFChars(env, secName, name);
		talk(env, socket, &solTerminal, argc - 4, argv + 4);
	}

	/* A virtual-storage socket, made through the class kept by initForNativeCode */
	code = (*env)->CallStaticIntMethod(env, solStorageClass,
			(*env)->GetStaticMethodID(env, solStorageClass, "createSocket", "(ILjava/lang/String;II)I"), STORAGE_ID, ip, port, secType);
	printf("createSocket: %d\n", code);
	if (code == 0)
	{
		socket = (*env)->CallStaticObjectMethod(env, solStorageClass, (*env)->GetStaticMethodID(env, solStorageClass,
				"getSSLSocketVirtualStorageClient", "()Ltw/com/evvelio/ssl/SSLSocketVirtualStorageClient;"));
		talk(env, socket, &solStorage[STORAGE_ID], argc - 4, argv + 4);
	}
	(*jvm)->DestroyJavaVM(jvm);
	return code != 0;
}
