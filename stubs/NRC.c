/* Stand-in for the host's NRC library (RAID controllers behind the SCSI bus): emulates the
   controllers listed in a text file. Not the real library.
   Controllers file: $NRC_CONTROLLERS (default "controllers.txt"), one a line:
     serial name model password updatelist(0/1) agentdata(0/1); '#' lines and blank lines skipped.
     Re-read at every JNI entry; a controller missing from it fails until put back.
   Devices: per present controller k, controller (path 0, id k, lun 0) and disk (lun 1).
   NrcPassThru layouts (all little-endian): request type in[1], code LE16 in[2];
   reply status LE16 out[4] (0 done, 1 failed), data length LE32 out[8], data from out[12].
     1/1     page read, page in[4..7]: 00 01 00 00 clock (out[40] tick period, 0 = 1 s);
             00 00 01 08 name (name at 44, model at 76; LE16 lengths at 18/36, offsets at 20/38);
             00 00 01 0A config (LE32 out[16], bit 8 clear = slot-based assignment)
     0/5     time: LE32 out[8] controller init time (epoch s), out[20] time zone
     0/0x29  slot: out[10] 0x80 = primary in slot
     1/8     password check: length in[11], password in[12..]; out[4] 0 ok, 0xFF wrong
     2/0x82  clear log: drop events with seq <= LE32 in[8] (0 = all)
     0/0xFFFF update list: n*128-byte entries (oldest first, removed)
     0/0xFFFE agent data: request message at in+8 (40-byte header); reply at out+8: header with
             [8]=1, LE16 [16]=0x015e, LE32 [20]=8, body LE32 [40] serial, [44] newest event seq,
             CRC32 of the 48 bytes at [48]
     0/0x0E  event read: after LE32 in[4], max LE32 in[8]; 128-byte records from out[12]:
             LE32 seq, LE32 ticks (s since init), LE32 code, 116 bytes data
     other   console command: accepted, logged as an event (and an update list entry). */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef unsigned char u8;
typedef uint32_t u32;
enum { MAXC = 16, NEV = 256, NUPD = 32, NH = 64 };

typedef struct { u32 seq, ticks, code; u8 d[116]; } Ev;
typedef struct {
    int used, present, serial, upd, agent;
    char name[64], model[64], pw[64];
    long init;
    Ev ev[NEV]; int nev; u32 next;
    u8 ul[NUPD][128]; int nul;
} Ctl;

static Ctl C[MAXC];
static int order[MAXC], npres; /* indices of present controllers, in file order */
static int H[NH + 1];          /* handle -> controller index + 1, 0 = free */

static void put16(u8 *p, u32 v) { p[0] = v; p[1] = v >> 8; }
static void put32(u8 *p, u32 v) { put16(p, v); put16(p + 2, v >> 16); }
static u32 get16(const u8 *p) { return p[0] | p[1] << 8; }
static u32 get32(const u8 *p) { return get16(p) | get16(p + 2) << 16; }

static u32 crc32(const u8 *p, int n)
{
    u32 c = 0xFFFFFFFFu;
    while (n--) {
        c ^= *p++;
        for (int k = 0; k < 8; k++) c = c >> 1 ^ (0xEDB88320u & -(c & 1));
    }
    return ~c;
}

static void load(void)
{
    const char *fn = getenv("NRC_CONTROLLERS");
    FILE *f = fopen(fn && *fn ? fn : "controllers.txt", "r");
    char line[512], nm[64], md[64], pw[64];
    int s, u, a;
    for (int i = 0; i < MAXC; i++) C[i].present = 0;
    npres = 0;
    if (!f) return;
    while (fgets(line, sizeof line, f)) {
        char *p = line + strspn(line, " \t");
        if (*p == '#' || sscanf(p, "%d %63s %63s %63s %d %d", &s, nm, md, pw, &u, &a) != 6) continue;
        int i, fr = -1;
        for (i = 0; i < MAXC && !(C[i].used && C[i].serial == s); i++)
            if (!C[i].used && fr < 0) fr = i;
        if (i == MAXC) {
            if (fr < 0) continue;
            Ctl *c = &C[i = fr];
            memset(c, 0, sizeof *c);
            c->used = 1; c->serial = s; c->init = (long)time(NULL); c->next = 1;
        }
        Ctl *c = &C[i];
        if (c->present) continue;
        strcpy(c->name, nm); strcpy(c->model, md); strcpy(c->pw, pw);
        c->upd = u != 0; c->agent = a != 0; c->present = 1;
        order[npres++] = i;
    }
    fclose(f);
}

static Ctl *byHandle(int h)
{
    return h >= 1 && h <= NH && H[h] && C[H[h] - 1].present ? &C[H[h] - 1] : NULL;
}

static int arrLen(JNIEnv *e, jarray a) { return a ? (*e)->GetArrayLength(e, a) : 0; }
static int min(int a, int b) { return a < b ? a : b; }

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcOpenComm(JNIEnv *e, jobject o, jint type, jint serial, jint flags)
{
    load();
    for (int k = 0; k < npres; k++)
        if (C[order[k]].serial == serial)
            for (int h = 1; h <= NH; h++)
                if (!H[h]) { H[h] = order[k] + 1; return h; }
    return -1;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcCloseComm(JNIEnv *e, jobject o, jint h)
{
    load();
    if (h < 1 || h > NH || !H[h]) return -1;
    H[h] = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcGetAllDeviceNo(JNIEnv *e, jobject o)
{
    load();
    return 2 * npres;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcGetAllDeviceInfo(JNIEnv *e, jobject o, jintArray path, jintArray id,
    jintArray lun, jintArray adapter, jobjectArray data)
{
    load();
    int n = min(min(min(2 * npres, arrLen(e, path)), min(arrLen(e, id), arrLen(e, lun))),
                min(arrLen(e, adapter), arrLen(e, data)));
    for (int i = 0; i < n; i++) {
        Ctl *c = &C[order[i / 2]];
        jint zero = 0, k = i / 2, l = i & 1;
        u8 q[256] = {0};
        q[0] = l ? 0x00 : 0x0C; q[2] = 5; q[4] = 31;
        memcpy(q + 8, "RAIDSTUB", 8);
        memset(q + 16, ' ', 16);
        memcpy(q + 16, c->model, min(strlen(c->model), 16));
        memcpy(q + 32, "1.00", 4);
        if (!l) put32(q + 36, c->serial);
        (*e)->SetIntArrayRegion(e, path, i, 1, &zero);
        (*e)->SetIntArrayRegion(e, id, i, 1, &k);
        (*e)->SetIntArrayRegion(e, lun, i, 1, &l);
        (*e)->SetIntArrayRegion(e, adapter, i, 1, &zero);
        jbyteArray d = (*e)->GetObjectArrayElement(e, data, i);
        if (d) {
            (*e)->SetByteArrayRegion(e, d, 0, min(arrLen(e, d), 256), (jbyte *)q);
            (*e)->DeleteLocalRef(e, d);
        }
    }
    return n;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_ScanScsiBus(JNIEnv *e, jobject o)
{
    load();
    return 0;
}

static void addEvent(Ctl *c, u32 code, const u8 *d, int n)
{
    if (c->nev == NEV) memmove(c->ev, c->ev + 1, --c->nev * sizeof(Ev));
    Ev *v = &c->ev[c->nev++];
    memset(v, 0, sizeof *v);
    v->seq = c->next++;
    v->ticks = (u32)((long)time(NULL) - c->init);
    v->code = code;
    memcpy(v->d, d, n);
}

static void dispatch(Ctl *c, const u8 *in, int inLen, u8 *out, int outLen)
{
    u32 type = in[1], code = get16(in + 2);
    int fit = outLen > 12 ? (outLen - 12) / 128 : 0, st = 0, n = 0;
    if (type == 1 && code == 1) {
        if (!memcmp(in + 4, "\0\1\0\0", 4)) put32(out + 40, 0);
        else if (!memcmp(in + 4, "\0\0\1\x08", 4)) {
            int nl = min(strlen(c->name), 32), ml = min(strlen(c->model), 32);
            memcpy(out + 44, c->name, nl);
            memcpy(out + 76, c->model, ml);
            put16(out + 18, nl); put16(out + 20, 32);
            put16(out + 36, ml); put16(out + 38, 64);
        } else if (!memcmp(in + 4, "\0\0\1\x0A", 4)) put32(out + 16, 0);
        else st = 1;
    } else if (type == 0 && code == 5) {
        put32(out + 8, (u32)c->init);
        out[20] = 0;
    } else if (type == 0 && code == 0x29) {
        out[10] = 0x80;
    } else if (type == 1 && code == 8) {
        int l = in[11];
        out[4] = l == (int)strlen(c->pw) && !memcmp(in + 12, c->pw, l) ? 0 : 0xFF;
        return;
    } else if (type == 2 && code == 0x82) {
        u32 idx = get32(in + 8);
        while (n < c->nev && (!idx || c->ev[n].seq <= idx)) n++;
        memmove(c->ev, c->ev + n, (c->nev -= n) * sizeof(Ev));
    } else if (type == 0 && code == 0xFFFF) {
        if (!c->upd) st = 1;
        else {
            n = min(c->nul, fit);
            put32(out + 8, n * 128);
            memcpy(out + 12, c->ul, n * 128);
            memmove(c->ul, c->ul + n, (c->nul -= n) * 128);
        }
    } else if (type == 0 && code == 0xFFFE) {
        if (!c->agent || inLen < 8 + 40 || outLen < 8 + 52) st = 1;
        else {
            u8 *m = out + 8;
            memcpy(m, in + 8, 40);
            m[8] = 1;
            put16(m + 16, 0x015e);
            m[18] = m[19] = 0;
            put32(m + 20, 8);
            put32(m + 40, c->serial);
            put32(m + 44, c->nev ? c->ev[c->nev - 1].seq : 0);
            put32(m + 48, crc32(m, 48));
        }
    } else if (type == 0 && code == 0x0E) {
        u32 after = get32(in + 4), max = get32(in + 8);
        for (int i = 0; i < c->nev && n < fit && (u32)n < max; i++) {
            Ev *v = &c->ev[i];
            if (v->seq <= after) continue;
            u8 *r = out + 12 + 128 * n++;
            put32(r, v->seq); put32(r + 4, v->ticks); put32(r + 8, v->code);
            memcpy(r + 12, v->d, 116);
        }
        put32(out + 8, n * 128);
    } else {
        addEvent(c, code, in, min(inLen, 116));
        if (c->upd) {
            if (c->nul == NUPD) memmove(c->ul, c->ul + 1, --c->nul * 128);
            memset(c->ul[c->nul], 0, 128);
            memcpy(c->ul[c->nul++], in, min(inLen, 128));
        }
    }
    put16(out + 4, st);
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcPassThru(JNIEnv *e, jobject o, jint h, jbyteArray in, jint inLen,
    jbyteArray out, jint outLen, jint wait)
{
    load();
    Ctl *c = byHandle(h);
    if (!c) return -1;
    inLen = inLen < 0 ? 0 : min(inLen, arrLen(e, in));
    outLen = outLen < 0 ? 0 : min(outLen, arrLen(e, out));
    /* zero-padded copies: reads past inLen see zeros, writes past outLen are never copied back */
    u8 *ib = calloc(inLen + 300, 1), *ob = calloc(outLen + 300, 1);
    if (!ib || !ob) { free(ib); free(ob); return -1; }
    if (inLen) (*e)->GetByteArrayRegion(e, in, 0, inLen, (jbyte *)ib);
    dispatch(c, ib, inLen, ob, outLen);
    if (outLen) (*e)->SetByteArrayRegion(e, out, 0, outLen, (jbyte *)ob);
    free(ib); free(ob);
    return 0;
}
