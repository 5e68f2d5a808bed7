/*
 * Stand-in for the vendor trace library liboplus_net_game_stats (the natives of
 * com.oplus.nas.data.game.GameTrace). Each call appends one line "<call> <args>" to the file named
 * by the Java system property "nas.trace.file" (nothing is written when it is unset) and returns true.
 * Built by the pom with: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux.
 */
#include <jni.h>
#include <stdio.h>

static void trace_line(JNIEnv *env, const char *call, jstring name, const char *args) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "nas.trace.file"));
    if (path == NULL) {
        return;
    }
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *out = fopen(file, "a");
    if (out != NULL) {
        const char *n = name == NULL ? NULL : (*env)->GetStringUTFChars(env, name, NULL);
        fprintf(out, "%s%s%s%s\n", call, n == NULL ? "" : " ", n == NULL ? "" : n, args);
        if (n != NULL) {
            (*env)->ReleaseStringUTFChars(env, name, n);
        }
        fclose(out);
    }
    (*env)->ReleaseStringUTFChars(env, path, file);
}

JNIEXPORT jboolean JNICALL Java_com_oplus_nas_data_game_GameTrace_nativeTraceCounter(
        JNIEnv *env, jclass cls, jstring name, jlong counterId, jlong counterVal) {
    char args[64];
    snprintf(args, sizeof(args), " %lld %lld", (long long) counterId, (long long) counterVal);
    trace_line(env, "counter", name, args);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_oplus_nas_data_game_GameTrace_nativeTraceEventBegin(
        JNIEnv *env, jclass cls, jstring name) {
    trace_line(env, "begin", name, "");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_oplus_nas_data_game_GameTrace_nativeTraceEventEnd(
        JNIEnv *env, jclass cls, jstring name) {
    trace_line(env, "end", name, "");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_oplus_nas_data_game_GameTrace_nativeTraceInit(JNIEnv *env, jclass cls) {
    trace_line(env, "init", NULL, "");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_oplus_nas_data_game_GameTrace_nativeTraceStart(JNIEnv *env, jclass cls) {
    trace_line(env, "start", NULL, "");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_oplus_nas_data_game_GameTrace_nativeTraceStop(JNIEnv *env, jclass cls) {
    trace_line(env, "stop", NULL, "");
    return JNI_TRUE;
}
