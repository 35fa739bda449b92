/*
 * Stand-in for the Windows alert library of WindowsAlerter: instead of alerting the user on the
 * window, it prints "alert: <title>" through Java's System.out.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_tw_com_evvelio_sol_WindowsAlerter_alert(JNIEnv *env, jobject self, jobject frame)
{
	jclass frameClass = (*env)->GetObjectClass(env, frame);
	jmethodID getTitle = (*env)->GetMethodID(env, frameClass, "getTitle", "()Ljava/lang/String;");
	jstring title = (*env)->CallObjectMethod(env, frame, getTitle);

	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID concat = (*env)->GetMethodID(env, stringClass, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring line = (*env)->CallObjectMethod(env, (*env)->NewStringUTF(env, "alert: "), concat, title);

	jclass systemClass = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, line);
}
