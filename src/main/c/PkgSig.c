/*
 * PkgSig: the native half of com.solralio.pkgsig, the JNI methods of internal.PkgSigApi.
 * Verifies the signatures of an Android package (APK Signature Scheme v2 and JAR signing) against
 * a CA certificate, the CAPK, on OpenSSL's libcrypto and libzip.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/pkcs7.h>
#include <openssl/x509v3.h>
#include <zip.h>

#define PKGSIG_VERSION "V1.0.0"
/* Devices from this api level on read APK Signature Scheme v2. */
#define V2_MIN_LEVEL 24
#define CHUNK (1024 * 1024)
#define WHY 256

/* One verifier: its usage and the result of its last check. */
typedef struct {
    int usage, verified, v1, v2;
    char *report;
    size_t len;
} PkgSigCtx;

/* A slice of bytes. */
typedef struct {
    const unsigned char *p;
    size_t n;
} Buf;

/* A package read whole, with the offsets APK Signature Scheme v2 works on. */
typedef struct {
    unsigned char *data;
    size_t len, eocd, cd, block;
    Buf v2; /* the v2 signature scheme block; n is 0 when there is none */
} Apk;

static void add(PkgSigCtx *c, const char *fmt, ...)
{
    va_list ap;
    char *r;
    int n;

    va_start(ap, fmt);
    n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (n < 0 || !(r = realloc(c->report, c->len + n + 1)))
        return;
    c->report = r;
    va_start(ap, fmt);
    vsnprintf(r + c->len, n + 1, fmt, ap);
    va_end(ap);
    c->len += n;
}

/* Adds one report line, "PASS: <what>" or "FAIL: <what>: <why>", and returns ok. */
static int check(PkgSigCtx *c, int ok, const char *why, const char *fmt, ...)
{
    char what[512];
    va_list ap;

    va_start(ap, fmt);
    vsnprintf(what, sizeof what, fmt, ap);
    va_end(ap);
    add(c, ok ? "PASS: %s\n" : "FAIL: %s: %s\n", what, why);
    return ok;
}

/* Writes why a check failed and returns 0. */
static int fail(char *why, const char *fmt, ...)
{
    va_list ap;

    va_start(ap, fmt);
    vsnprintf(why, WHY, fmt, ap);
    va_end(ap);
    return 0;
}

/* Starts the context's result afresh. */
static void start(PkgSigCtx *c)
{
    c->verified = c->v1 = c->v2 = 0;
    c->len = 0;
    add(c, "Verifier usage: %s\n", c->usage ? "power-on self test" : "normal package install");
}

static const char *report(const PkgSigCtx *c)
{
    return c->len ? c->report : "";
}

/* The native context behind a VerifierContext, or NULL. */
static PkgSigCtx *ctx_of(JNIEnv *env, jobject context)
{
    PkgSigCtx *c = NULL;
    jbyteArray addr;

    if (!context)
        return NULL;
    addr = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env,
            (*env)->GetObjectClass(env, context), "getContextAddr", "()[B"));
    if (addr && (*env)->GetArrayLength(env, addr) == sizeof c)
        (*env)->GetByteArrayRegion(env, addr, 0, sizeof c, (jbyte *)&c);
    return c;
}

static const char *cstr(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void cstr_free(JNIEnv *env, jstring s, const char *p)
{
    if (p)
        (*env)->ReleaseStringUTFChars(env, s, p);
}

static unsigned char *read_file(const char *path, size_t *len)
{
    FILE *f = path ? fopen(path, "rb") : NULL;
    unsigned char *buf = NULL;
    long n;

    if (!f)
        return NULL;
    if (!fseek(f, 0, SEEK_END) && (n = ftell(f)) >= 0 && !fseek(f, 0, SEEK_SET)
            && (buf = malloc(n + 1)) && fread(buf, 1, n, f) == (size_t)n)
        *len = n;
    else {
        free(buf);
        buf = NULL;
    }
    fclose(f);
    return buf;
}

/* The CAPK, DER or PEM. */
static X509 *load_capk(const unsigned char *data, size_t len)
{
    const unsigned char *p = data;
    X509 *x = len ? d2i_X509(NULL, &p, len) : NULL;
    BIO *b;

    if (!x && len && (b = BIO_new_mem_buf(data, len))) {
        x = PEM_read_bio_X509(b, NULL, NULL, NULL);
        BIO_free(b);
    }
    return x;
}

/* The signer certificate chains to the CAPK and asserts every KeyUsage bit set in useage. */
static int check_cert(X509 *cert, STACK_OF(X509) *others, X509 *capk, int useage, char *why)
{
    X509_STORE *store = X509_STORE_new();
    X509_STORE_CTX *sc = X509_STORE_CTX_new();
    ASN1_BIT_STRING *ku;
    int ok = store && sc && X509_STORE_add_cert(store, capk)
            && X509_STORE_CTX_init(sc, store, cert, others);
    int n;

    if (!ok)
        fail(why, "cannot set up the certificate check");
    else if (X509_verify_cert(sc) != 1)
        ok = fail(why, "certificate chain: %s",
                X509_verify_cert_error_string(X509_STORE_CTX_get_error(sc)));
    X509_STORE_CTX_free(sc);
    X509_STORE_free(store);
    if (ok && (ku = X509_get_ext_d2i(cert, NID_key_usage, NULL, NULL))) {
        for (n = 0; ok && n < 32; n++)
            if (((unsigned)useage >> n & 1) && !ASN1_BIT_STRING_get_bit(ku, n))
                ok = fail(why, "key usage bit %d not asserted", n);
        ASN1_BIT_STRING_free(ku);
    }
    return ok;
}

static uint32_t u32(const unsigned char *p)
{
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24;
}

static uint64_t u64(const unsigned char *p)
{
    return u32(p) | (uint64_t)u32(p + 4) << 32;
}

static void le32(unsigned char *p, uint32_t v)
{
    p[0] = v;
    p[1] = v >> 8;
    p[2] = v >> 16;
    p[3] = v >> 24;
}

/* Takes the next slice with a u32 length in front off b; 0 when there is none. */
static int lp(Buf *b, Buf *out)
{
    if (b->n < 4 || u32(b->p) > b->n - 4)
        return 0;
    out->n = u32(b->p);
    out->p = b->p + 4;
    b->p += 4 + out->n;
    b->n -= 4 + out->n;
    return 1;
}

/* Finds the End of Central Directory and the v2 block; 0 when the package is no zip archive. */
static int find_v2(Apk *a)
{
    size_t i, stop;
    uint64_t size, n;
    Buf pairs;

    if (a->len < 22)
        return 0;
    stop = a->len > 22 + 65535 ? a->len - 22 - 65535 : 0;
    for (i = a->len - 22; u32(a->data + i) != 0x06054b50
            || i + 22 + (a->data[i + 20] | a->data[i + 21] << 8) != a->len; i--)
        if (i == stop)
            return 0;
    a->eocd = i;
    a->cd = u32(a->data + i + 16);
    if (a->cd > i || a->cd < 32 || memcmp(a->data + a->cd - 16, "APK Sig Block 42", 16))
        return 1;
    size = u64(a->data + a->cd - 24);
    if (size < 24 || size > a->cd - 8 || u64(a->data + a->cd - size - 8) != size)
        return 1;
    a->block = a->cd - size - 8;
    pairs.p = a->data + a->block + 8;
    pairs.n = size - 24;
    while (pairs.n >= 12 && (n = u64(pairs.p)) >= 4 && n <= pairs.n - 8) {
        if (u32(pairs.p + 8) == 0x7109871a) {
            a->v2.p = pairs.p + 12;
            a->v2.n = n - 4;
            break;
        }
        pairs.p += 8 + n;
        pairs.n -= 8 + n;
    }
    return 1;
}

/* The content digest over the 1 MiB chunks of the package less its signing block. */
static int content_digest(const Apk *a, const EVP_MD *md, unsigned char *out, unsigned int *outlen)
{
    size_t mdlen = EVP_MD_size(md), tail = a->len - a->eocd, count = 0, k = 0, i, off, n;
    unsigned char *eocd = malloc(tail), *all, head[5];
    const unsigned char *part[3] = { a->data, a->data + a->cd, eocd };
    size_t size[3] = { a->block, a->eocd - a->cd, tail };
    EVP_MD_CTX *h = EVP_MD_CTX_new();
    int ok = 0;

    for (i = 0; i < 3; i++)
        count += (size[i] + CHUNK - 1) / CHUNK;
    if ((all = malloc(5 + count * mdlen)) && eocd && h) {
        memcpy(eocd, a->data + a->eocd, tail);
        le32(eocd + 16, a->block);
        all[0] = 0x5a;
        le32(all + 1, count);
        ok = 1;
        for (i = 0; i < 3; i++)
            for (off = 0; off < size[i]; off += n) {
                n = size[i] - off < CHUNK ? size[i] - off : CHUNK;
                head[0] = 0xa5;
                le32(head + 1, n);
                ok = ok && EVP_DigestInit_ex(h, md, NULL) && EVP_DigestUpdate(h, head, 5)
                        && EVP_DigestUpdate(h, part[i] + off, n)
                        && EVP_DigestFinal_ex(h, all + 5 + k++ * mdlen, NULL);
            }
        ok = ok && EVP_Digest(all, 5 + count * mdlen, out, outlen, md, NULL);
    }
    EVP_MD_CTX_free(h);
    free(all);
    free(eocd);
    return ok;
}

static const EVP_MD *v2_md(uint32_t alg)
{
    switch (alg) {
    case 0x0103: case 0x0201: case 0x0301:
        return EVP_sha256();
    case 0x0104: case 0x0202:
        return EVP_sha512();
    }
    return NULL;
}

/* The u32 id of an id-value pair, its value with a u32 length in front going to value; 0 when
   it is malformed. */
static uint32_t id_value(Buf item, Buf *value)
{
    Buf t = { item.p + 4, item.n - 4 };

    return item.n >= 4 && lp(&t, value) ? u32(item.p) : 0;
}

/* One v2 signer. A malformed one leaves the parts it lacks empty, and a check below fails. */
static int v2_signer(const Apk *a, Buf signer, X509 *capk, int useage, char *why)
{
    Buf sd = { 0 }, sigs = { 0 }, key = { 0 }, digests = { 0 }, certs = { 0 }, body, item;
    Buf value = { 0 }, sig = { 0 }, want = { 0 };
    const EVP_MD *md = NULL;
    uint32_t alg = 0;
    unsigned char got[EVP_MAX_MD_SIZE];
    unsigned int gotlen = 0;
    STACK_OF(X509) *chain = sk_X509_new_null();
    X509 *x;
    EVP_PKEY *pk;
    EVP_MD_CTX *mc = EVP_MD_CTX_new();
    const unsigned char *p;
    int ok = 0;

    lp(&signer, &sd);
    lp(&signer, &sigs);
    lp(&signer, &key);
    body = sd;
    lp(&body, &digests);
    lp(&body, &certs);
    while (!md && lp(&sigs, &item))
        md = v2_md(alg = id_value(item, &sig));
    while (lp(&digests, &item))
        if (id_value(item, &value) == alg)
            want = value;
    while (chain && lp(&certs, &item) && (p = item.p, x = d2i_X509(NULL, &p, item.n)))
        if (!sk_X509_push(chain, x))
            X509_free(x);
    p = key.p;
    pk = d2i_PUBKEY(NULL, &p, key.n);
    if (!md)
        fail(why, "no signature with a supported algorithm");
    else if (!pk || !mc || EVP_DigestVerifyInit(mc, NULL, md, NULL, pk) != 1
            || EVP_DigestVerify(mc, sig.p, sig.n, sd.p, sd.n) != 1)
        fail(why, "signature does not verify");
    else if (sk_X509_num(chain) < 1
            || EVP_PKEY_eq(X509_get0_pubkey(sk_X509_value(chain, 0)), pk) != 1)
        fail(why, "public key is not the first certificate's");
    else if (!content_digest(a, md, got, &gotlen) || want.n != gotlen || memcmp(want.p, got, gotlen))
        fail(why, "content digest does not match");
    else
        ok = check_cert(sk_X509_value(chain, 0), chain, capk, useage, why);
    EVP_MD_CTX_free(mc);
    EVP_PKEY_free(pk);
    sk_X509_pop_free(chain, X509_free);
    return ok;
}

/* APK Signature Scheme v2: every signer must pass. */
static int verify_v2(PkgSigCtx *c, const Apk *a, X509 *capk, int useage)
{
    Buf block = a->v2, signers = { 0 }, signer;
    char why[WHY];
    int ok = 1, n = 0;

    lp(&block, &signers);
    while (lp(&signers, &signer)) {
        n++;
        ok &= check(c, v2_signer(a, signer, capk, useage, why), why, "v2 signer %d", n);
    }
    return n ? ok : check(c, 0, "no signers", "v2");
}

static zip_t *open_zip(const char *path)
{
    int err;

    return path ? zip_open(path, ZIP_RDONLY, &err) : NULL;
}

static unsigned char *zip_read(zip_t *z, zip_int64_t i, size_t *len)
{
    zip_stat_t st;
    zip_file_t *f;
    unsigned char *buf = NULL;

    if (i < 0 || zip_stat_index(z, i, 0, &st) || !(st.valid & ZIP_STAT_SIZE)
            || !(f = zip_fopen_index(z, i, 0)))
        return NULL;
    if ((buf = malloc(st.size + 1)) && zip_fread(f, buf, st.size) != (zip_int64_t)st.size) {
        free(buf);
        buf = NULL;
    }
    zip_fclose(f);
    *len = st.size;
    return buf;
}

/* A manifest with its line ends made "\n" and each continued line joined to the one before. */
static char *mf_join(const unsigned char *p, size_t n)
{
    char *out = malloc(n + 1), *o = out;
    size_t i;

    for (i = 0; out && i < n; i++) {
        if (p[i] != '\r' && p[i] != '\n') {
            *o++ = p[i];
            continue;
        }
        if (p[i] == '\r' && i + 1 < n && p[i + 1] == '\n')
            i++;
        if (i + 1 < n && p[i + 1] == ' ')
            i++;
        else
            *o++ = '\n';
    }
    if (out)
        *o = 0;
    return out;
}

/* The package's META-INF/MANIFEST.MF, joined; its raw bytes go to raw when raw is not NULL. */
static char *manifest(zip_t *z, unsigned char **raw, size_t *len)
{
    unsigned char *data = zip_read(z, zip_name_locate(z, "META-INF/MANIFEST.MF", 0), len);
    char *mf = data ? mf_join(data, *len) : NULL;

    if (raw)
        *raw = data;
    else
        free(data);
    return mf;
}

/* The section of a joined manifest that names name, or NULL. */
static const char *mf_section(const char *mf, const char *name)
{
    size_t n = strlen(name);
    const char *s;

    for (s = strstr(mf, "\nName: "); s; s = strstr(s + 1, "\nName: "))
        if (!strncmp(s + 7, name, n) && (s[7 + n] == '\n' || !s[7 + n]))
            return s + 1;
    return NULL;
}

/* Every <ALG><suffix> attribute of the section matches data, and there is at least one. */
static int mf_digests(const char *sec, const char *suffix, const unsigned char *data, size_t len,
        char *why)
{
    static const char *names[] = { "SHA1", "SHA-256", "SHA-384", "SHA-512" };
    const EVP_MD *mds[] = { EVP_sha1(), EVP_sha256(), EVP_sha384(), EVP_sha512() };
    unsigned char md[EVP_MAX_MD_SIZE], b64[2 * EVP_MAX_MD_SIZE];
    const char *end = strstr(sec, "\n\n"), *v;
    char key[40];
    unsigned int mdlen;
    int i, found = 0;

    for (i = 0; i < 4; i++) {
        snprintf(key, sizeof key, "\n%s%s: ", names[i], suffix);
        if (!(v = strstr(sec, key)) || (end && v > end))
            continue;
        v += strlen(key);
        if (!EVP_Digest(data, len, md, &mdlen, mds[i], NULL)
                || strcspn(v, "\n") != (size_t)EVP_EncodeBlock(b64, md, mdlen)
                || memcmp(v, b64, strcspn(v, "\n")))
            return fail(why, "%s%s does not match", names[i], suffix);
        found = 1;
    }
    return found || fail(why, "no supported digest");
}

/* One signature file: its block verifies over it, each signer certificate passes, and its
   digest of the manifest matches. */
static int v1_sf(zip_t *z, const char *name, const unsigned char *mf, size_t mflen, X509 *capk,
        int useage, char *why)
{
    static const char *blocks[] = { "RSA", "EC", "DSA" };
    size_t sflen = 0, blen = 0;
    char bname[1024], *sfj = NULL;
    unsigned char *sf = zip_read(z, zip_name_locate(z, name, 0), &sflen), *b = NULL;
    const unsigned char *p;
    PKCS7 *p7 = NULL;
    BIO *in = NULL;
    STACK_OF(X509) *signers = NULL;
    int ok = 0, k;

    for (k = 0; !b && k < 3; k++) {
        snprintf(bname, sizeof bname, "%.*s%s", (int)strlen(name) - 2, name, blocks[k]);
        b = zip_read(z, zip_name_locate(z, bname, 0), &blen);
    }
    p = b;
    if (!sf || !b || !(sfj = mf_join(sf, sflen)))
        fail(why, "no signature block");
    else if (!(p7 = d2i_PKCS7(NULL, &p, blen)) || !(in = BIO_new_mem_buf(sf, sflen))
            || PKCS7_verify(p7, NULL, NULL, in, NULL, PKCS7_NOVERIFY | PKCS7_BINARY) != 1
            || !(signers = PKCS7_get0_signers(p7, NULL, 0)))
        fail(why, "signature does not verify");
    else
        for (ok = 1, k = 0; ok && k < sk_X509_num(signers); k++)
            ok = check_cert(sk_X509_value(signers, k), p7->d.sign->cert, capk, useage, why);
    ok = ok && mf_digests(sfj, "-Digest-Manifest", mf, mflen, why);
    sk_X509_free(signers);
    BIO_free(in);
    PKCS7_free(p7);
    free(sfj);
    free(b);
    free(sf);
    return ok;
}

/* JAR signing: every signature file passes, and every entry matches its manifest section. */
static int verify_v1(PkgSigCtx *c, const char *path, X509 *capk, int useage)
{
    int ok = 1, sfs = 0, bad = 0, good;
    zip_t *z = open_zip(path);
    zip_int64_t i, n = z ? zip_get_num_entries(z, 0) : 0;
    unsigned char *raw = NULL, *data;
    size_t mflen = 0, len = 0, nl;
    char why[WHY], *mf = z ? manifest(z, &raw, &mflen) : NULL;
    const char *name, *sec;

    if (!mf)
        ok = check(c, 0, "no META-INF/MANIFEST.MF", "v1");
    for (i = 0; mf && i < n; i++) {
        if (!(name = zip_get_name(z, i, 0)) || !(nl = strlen(name)) || name[nl - 1] == '/')
            continue;
        if (!strncmp(name, "META-INF/", 9)) {
            if (nl > 12 && !strcmp(name + nl - 3, ".SF") && !strchr(name + 9, '/')) {
                sfs++;
                ok &= check(c, v1_sf(z, name, raw, mflen, capk, useage, why), why, "v1 %s", name);
            }
            continue;
        }
        good = 0;
        if (!(data = zip_read(z, i, &len)))
            fail(why, "cannot read it");
        else if (!(sec = mf_section(mf, name)))
            fail(why, "no manifest section");
        else
            good = mf_digests(sec, "-Digest", data, len, why);
        if (!good)
            bad = !check(c, 0, why, "v1 %s", name);
        free(data);
    }
    if (mf && !sfs)
        ok = check(c, 0, "no signature file", "v1");
    else if (mf && !bad)
        check(c, 1, NULL, "v1 entries");
    free(mf);
    free(raw);
    if (z)
        zip_close(z);
    return ok && !bad;
}

/* Checks each scheme the api levels minLevel..maxLevel call for. */
static int verify_pkg(PkgSigCtx *c, const char *path, X509 *capk, int useage, int minLevel,
        int maxLevel)
{
    Apk a = { 0 };
    int ok = 1, v2 = 0;

    if (!check(c, capk != NULL, "missing or not an X.509 certificate", "CAPK"))
        return 0;
    if (!(a.data = read_file(path, &a.len)) || !find_v2(&a)) {
        free(a.data);
        return check(c, 0, "cannot read it as a zip archive", "package");
    }
    if (a.v2.n && maxLevel >= V2_MIN_LEVEL) {
        v2 = 1;
        ok = c->v2 = verify_v2(c, &a, capk, useage);
    }
    if (!v2 || minLevel < V2_MIN_LEVEL) {
        c->v1 = verify_v1(c, path, capk, useage);
        ok = ok && c->v1;
    }
    free(a.data);
    return c->verified = ok;
}

static jboolean run_verify(JNIEnv *env, jobject context, jstring pkg, X509 *capk, jint useage,
        jint minLevel, jint maxLevel)
{
    PkgSigCtx *c = ctx_of(env, context);
    const char *path = cstr(env, pkg);
    int ok = 0;

    if (c) {
        start(c);
        ok = verify_pkg(c, path, capk, useage, minLevel, maxLevel);
    }
    cstr_free(env, pkg, path);
    X509_free(capk);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_solralio_pkgsig_internal_PkgSigApi_getVersion(JNIEnv *env,
        jobject self)
{
    return (*env)->NewStringUTF(env, PKGSIG_VERSION);
}

JNIEXPORT jobject JNICALL Java_com_solralio_pkgsig_internal_PkgSigApi_verifyInit(JNIEnv *env,
        jobject self, jint verifierUsage)
{
    PkgSigCtx *c;
    jbyteArray addr;
    jclass cls;

    if ((verifierUsage != 0 && verifierUsage != 1) || !(c = calloc(1, sizeof *c)))
        return NULL;
    c->usage = verifierUsage;
    if (!(addr = (*env)->NewByteArray(env, sizeof c))) {
        free(c);
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, addr, 0, sizeof c, (const jbyte *)&c);
    cls = (*env)->FindClass(env, "com/solralio/pkgsig/internal/verifier/VerifierContext");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "([B)V"), addr);
}

JNIEXPORT void JNICALL Java_com_solralio_pkgsig_internal_PkgSigApi_verifyFree(JNIEnv *env,
        jobject self, jobject context)
{
    PkgSigCtx *c = ctx_of(env, context);

    if (c) {
        free(c->report);
        free(c);
    }
}

JNIEXPORT jboolean JNICALL Java_com_solralio_pkgsig_internal_PkgSigApi_verify(JNIEnv *env,
        jobject self, jobject context, jstring pkgFilePath, jbyteArray capkBytes, jint useage,
        jint minLevel, jint maxLevel)
{
    jbyte *bytes = capkBytes ? (*env)->GetByteArrayElements(env, capkBytes, NULL) : NULL;
    X509 *capk = NULL;

    if (bytes) {
        capk = load_capk((unsigned char *)bytes, (*env)->GetArrayLength(env, capkBytes));
        (*env)->ReleaseByteArrayElements(env, capkBytes, bytes, JNI_ABORT);
    }
    return run_verify(env, context, pkgFilePath, capk, useage, minLevel, maxLevel);
}

JNIEXPORT jboolean JNICALL Java_com_solralio_pkgsig_internal_PkgSigApi_verifyEx(JNIEnv *env,
        jobject self, jobject context, jstring pkgFilePath, jstring capkFileStr,
        jint useageAsBitsArray, jint minLevel, jint maxLevel)
{
    const char *path = cstr(env, capkFileStr);
    size_t len = 0;
    unsigned char *data = read_file(path, &len);
    X509 *capk = data ? load_capk(data, len) : NULL;

    free(data);
    cstr_free(env, capkFileStr, path);
    return run_verify(env, context, pkgFilePath, capk, useageAsBitsArray, minLevel, maxLevel);
}

JNIEXPORT jboolean JNICALL
Java_com_solralio_pkgsig_internal_PkgSigApi_verifyJarEntryAgainsManifest(JNIEnv *env,
        jobject self, jobject context, jstring pkgFilePath, jstring filePathInPkg,
        jstring actualFilePathStr)
{
    PkgSigCtx *c = ctx_of(env, context);
    const char *path = cstr(env, pkgFilePath), *name = cstr(env, filePathInPkg);
    const char *file = cstr(env, actualFilePathStr), *sec;
    zip_t *z = c ? open_zip(path) : NULL;
    size_t len = 0;
    char why[WHY], *mf = z ? manifest(z, NULL, &len) : NULL;
    unsigned char *data = NULL;
    int ok = 0;

    if (c) {
        start(c);
        if (!mf)
            fail(why, "no META-INF/MANIFEST.MF");
        else if (!name || !(sec = mf_section(mf, name)))
            fail(why, "no manifest section");
        else if (!(data = read_file(file, &len)))
            fail(why, "cannot read %s", file ? file : "the file");
        else
            ok = c->verified = c->v1 = mf_digests(sec, "-Digest", data, len, why);
        check(c, ok, why, "v1 entry %s", name ? name : "");
    }
    free(data);
    free(mf);
    if (z)
        zip_close(z);
    cstr_free(env, pkgFilePath, path);
    cstr_free(env, filePathInPkg, name);
    cstr_free(env, actualFilePathStr, file);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_solralio_pkgsig_internal_PkgSigApi_verify_1result_1print(
        JNIEnv *env, jobject self, jobject context, jboolean failed)
{
    PkgSigCtx *c = ctx_of(env, context);
    const char *p = c ? report(c) : "", *e;
    size_t n;

    for (; *p; p += n) {
        n = (e = strchr(p, '\n')) ? (size_t)(e - p + 1) : strlen(p);
        if (!failed || !strncmp(p, "FAIL:", 5))
            fwrite(p, 1, n, stdout);
    }
    fflush(stdout);
}

JNIEXPORT jobject JNICALL Java_com_solralio_pkgsig_internal_PkgSigApi_getResult(JNIEnv *env,
        jobject self, jobject context)
{
    PkgSigCtx *c = ctx_of(env, context);
    jclass cls = (*env)->FindClass(env, "com/solralio/pkgsig/internal/verifier/Result");
    jobject r;

    if (!c || !cls || !(r = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>",
            "()V"))))
        return NULL;
    (*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, cls, "setVerified", "(Z)V"),
            (jboolean)c->verified);
    (*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, cls, "setVerifiedUsingV1Scheme",
            "(Z)V"), (jboolean)c->v1);
    (*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, cls, "setVerifiedUsingV2Scheme",
            "(Z)V"), (jboolean)c->v2);
    (*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, cls, "addResultPrintString",
            "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, report(c)));
    return r;
}
