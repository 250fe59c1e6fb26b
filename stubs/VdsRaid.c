/* VdsRaid.c - a small test stand-in for the VDS library (libVdsRaid) used by
 * QuadeFen.VdsRaid. This is NOT the real library: CmdHandler just answers
 * every command with status 0 and reports the command back via onNotify.
 * All numbers little-endian.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_QuadeFen_VdsRaid_Initialize(JNIEnv *env, jobject obj)
{
    return 0;
}

JNIEXPORT void JNICALL Java_QuadeFen_VdsRaid_Uninitialize(JNIEnv *env, jobject obj)
{
}

/* Reply (8 bytes): cmd[0..1], LE16 code (= cmd[2..3]), LE32 status (0, or 1
 * for a command shorter than 4 bytes). Then onNotify(1, [reply + cmd bytes]). */
JNIEXPORT jbyteArray JNICALL
Java_QuadeFen_VdsRaid_CmdHandler(JNIEnv *env, jobject obj, jbyteArray cmd, jint len)
{
    unsigned char b[8 + 120] = { 0 };
    jsize n = cmd ? (*env)->GetArrayLength(env, cmd) : 0;
    if (len < n) n = len < 0 ? 0 : len;
    if (n > 120) n = 120;
    if (n) (*env)->GetByteArrayRegion(env, cmd, 0, n, (jbyte *)b + 8);
    for (int i = 0; i < 4; i++) b[i] = b[8 + i];
    b[4] = n < 4;

    jbyteArray reply = (*env)->NewByteArray(env, 8), note;
    if (!reply || !(note = (*env)->NewByteArray(env, 8 + n))) return NULL;
    (*env)->SetByteArrayRegion(env, reply, 0, 8, (jbyte *)b);
    (*env)->SetByteArrayRegion(env, note, 0, 8 + n, (jbyte *)b);

    jclass al = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, al, (*env)->GetMethodID(env, al, "<init>", "()V"));
    if (!list) return NULL;
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, al, "add",
                              "(Ljava/lang/Object;)Z"), note);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj),
                                      "onNotify", "(JLjava/util/ArrayList;)V");
    if (m) (*env)->CallVoidMethod(env, obj, m, (jlong)1, list);
    return reply;
}
