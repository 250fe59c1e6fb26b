/* CommFunc.c - a small test stand-in for the host volume library (libCommFunc)
 * used by QuadeFen.SnapshotAgent. This is NOT the real library: it only serves
 * a list of volumes read from a text file and keeps a per-volume locked flag.
 *
 * Volume file: $COMMFUNC_VOLUMES, default "volumes.txt" (relative to cwd).
 * One volume a line: "diskno type tagldid", e.g. "3 0 0x0001000200000005".
 * Lines starting with # and blank lines are skipped; at most 64 volumes.
 * All numbers in requests and replies are little-endian.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAXV 64
#define HEAD 0xFDFA0000u

typedef struct { int disk, type, locked; uint64_t id; } Vol;

static Vol vols[MAXV];
static int nvol;

static uint64_t le(const unsigned char *p, int n)
{
    uint64_t v = 0;
    while (n--) v = v << 8 | p[n];
    return v;
}

static void put(unsigned char *p, uint64_t v, int n)
{
    while (n--) { *p++ = (unsigned char)v; v >>= 8; }
}

/* (Re)read the volume file; a volume keeps its locked flag (by tagldid). */
static void load(void)
{
    const char *fn = getenv("COMMFUNC_VOLUMES");
    FILE *f = fopen(fn && *fn ? fn : "volumes.txt", "r");
    Vol nv[MAXV];
    char line[256];
    int n = 0;

    while (f && n < MAXV && fgets(line, sizeof line, f)) {
        const char *s = line + strspn(line, " \t");
        int d, t;
        unsigned long long id;
        if (*s == '#' || sscanf(s, "%d %d %llx", &d, &t, &id) != 3) continue;
        nv[n] = (Vol){ d, t, 0, id };
        for (int i = 0; i < nvol; i++)
            if (vols[i].id == id) nv[n].locked = vols[i].locked;
        n++;
    }
    if (f) fclose(f);
    memcpy(vols, nv, n * sizeof *nv);
    nvol = n;
}

static Vol *find(uint64_t id)
{
    for (int i = 0; i < nvol; i++)
        if (vols[i].id == id) return &vols[i];
    return NULL;
}

JNIEXPORT jint JNICALL
Java_QuadeFen_SnapshotAgent_Initialize(JNIEnv *env, jobject obj, jint mode)
{
    load();
    return 0;
}

JNIEXPORT void JNICALL
Java_QuadeFen_SnapshotAgent_Uninitialize(JNIEnv *env, jobject obj)
{
    nvol = 0;
}

/* Request: LE32 head, LE16 0, LE16 opcode. Reply: the same 8 bytes, LE16
 * status, LE16 0, then any payload. Re-entrant: the rescan callback may call
 * back in here; the input is copied and freed before calling back. */
JNIEXPORT jbyteArray JNICALL
Java_QuadeFen_SnapshotAgent_CmdHandler(JNIEnv *env, jobject obj,
                                       jbyteArray in, jint size)
{
    unsigned char out[16 + MAXV * 32] = { 0 };
    jsize len = in ? (*env)->GetArrayLength(env, in) : 0, rl = 12;
    if (size < len) len = size < 0 ? 0 : size;     /* never past the array */
    unsigned char *p = malloc(len + 1);
    if (!p) return NULL;
    if (len) (*env)->GetByteArrayRegion(env, in, 0, len, (jbyte *)p);

    int op = len >= 8 ? (int)le(p + 6, 2) : 0, st = 0, n;
    uint64_t off;
    Vol *v;

    switch (op) {
    case 2:                                  /* list all volumes */
        n = nvol;
        put(out + 12, n, 2);
        for (int i = 0; i < n; i++) {
            unsigned char *r = out + 16 + i * 32;
            put(r, (uint32_t)vols[i].disk, 4);
            r[8] = (unsigned char)vols[i].type;
            put(r + 24, vols[i].id, 8);
        }
        rl = 16 + n * 32;
        break;
    case 0x10:                               /* lock */
        if (len < 70 || !(v = find(le(p + 62, 8)))) st = 0xFFFF;
        else if (v->locked) st = 0xFFFC;
        else v->locked = 1;
        break;
    case 0x11:                               /* unlock */
        off = len >= 64 ? 64 + le(p + 60, 4) * 4 : UINT64_MAX;
        if (off > (uint64_t)len || len - off < 8 || !(v = find(le(p + off, 8))))
            st = 0xFFFF;
        else if (!v->locked) st = 0xFFFE;
        else v->locked = 0;
        break;
    case 6:                                  /* rescan */
        load();
        break;
    }
    free(p);

    put(out, HEAD, 4);
    put(out + 6, op, 2);
    put(out + 8, st, 2);
    jbyteArray r = (*env)->NewByteArray(env, rl);
    if (!r) return NULL;
    (*env)->SetByteArrayRegion(env, r, 0, rl, (jbyte *)out);

    if (op == 6) {
        jclass c = (*env)->GetObjectClass(env, obj);
        jmethodID m = (*env)->GetMethodID(env, c, "onNotifyDevStat",
                                          "(IJLjava/util/ArrayList;)V");
        if (m) (*env)->CallVoidMethod(env, obj, m, 0, (jlong)nvol, NULL);
    }
    return r;
}
