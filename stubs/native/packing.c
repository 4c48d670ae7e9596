/*
 * Stand-in for the native library "packing" of com.drabeto.cfe (the vendor's coding is not
 * rebuilt), built by the pom into target/native/libpacking.so. nativeStartCA codes the router into
 * the lengths of UDP datagrams: 1000 + n, then 28 + each of the n bytes of "ssid\0password"
 * (modified UTF-8). nativeStartLeadCode gives the lead length, 1000 + n of the last coding.
 */
#include <jni.h>
#include <string.h>

static int last_length;

JNIEXPORT jintArray JNICALL Java_com_drabeto_cfe_Xactivity_nativeStartCA(JNIEnv *env, jobject self, jstring ssid, jstring password)
{
    const char *s = ssid ? (*env)->GetStringUTFChars(env, ssid, NULL) : NULL;
    const char *p = password ? (*env)->GetStringUTFChars(env, password, NULL) : NULL;
    int ls = s ? (int) strlen(s) : 0;
    int lp = p ? (int) strlen(p) : 0;
    int n = ls + 1 + lp;
    jint sizes[1 + 1 + 2 * 255];
    jintArray result;
    int i;

    if (n > 2 * 255) {
        n = 2 * 255;
    }
    sizes[0] = 1000 + n;
    for (i = 0; i < n; i++) {
        unsigned char b = i < ls ? (unsigned char) s[i] : i == ls ? 0 : (unsigned char) p[i - ls - 1];
        sizes[1 + i] = 28 + b;
    }
    last_length = n;
    if (s) {
        (*env)->ReleaseStringUTFChars(env, ssid, s);
    }
    if (p) {
        (*env)->ReleaseStringUTFChars(env, password, p);
    }
    result = (*env)->NewIntArray(env, 1 + n);
    (*env)->SetIntArrayRegion(env, result, 0, 1 + n, sizes);
    return result;
}

JNIEXPORT jintArray JNICALL Java_com_drabeto_cfe_Xactivity_nativeStartLeadCode(JNIEnv *env, jobject self)
{
    jint lead = 1000 + last_length;
    jintArray result = (*env)->NewIntArray(env, 1);
    (*env)->SetIntArrayRegion(env, result, 0, 1, &lead);
    return result;
}
