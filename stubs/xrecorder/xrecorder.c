/*
 * Stand-in for the maker's native "xrecorder" library, which can't be had. It gives
 * com.solsalia.naudio.Conf its native methods with no effect: init answers true, phase1 answers
 * true and touches nothing, the rest do nothing. Built by the Maven build with gcc into
 * target/native/libxrecorder.so.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_solsalia_naudio_Conf_init(JNIEnv *env, jobject thiz) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_solsalia_naudio_Conf_destroy(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_com_solsalia_naudio_Conf_setPhase(JNIEnv *env, jobject thiz, jint phase) {
}

JNIEXPORT jboolean JNICALL Java_com_solsalia_naudio_Conf_phase1(JNIEnv *env, jobject thiz, jobject ctx,
                                                                 jobject ar, jint samplingRate, jint numOfChannels) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_solsalia_naudio_Conf_phase2(JNIEnv *env, jobject thiz) {
}
