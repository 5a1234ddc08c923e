/* Crypto: the native library behind Hashing.Native.
   MD5, SHA-1 and SHA-2 hand on to OpenSSL's libcrypto; SHA3-256 is a compact Keccak-f[1600] sponge (FIPS 202). */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/md5.h>
#include <openssl/sha.h>

/* the numbers are HashType's ordinals */
enum { htMD5, htSHA1, htSHA224, htSHA256, htSHA384, htSHA512, htSHA3_256 };

#define SHA3_RATE 136
#define SHA3_256_DIGEST_LENGTH 32

typedef struct
{
    uint64_t Lanes[25];
    uint32_t Position;
} Sha3Context;

typedef struct
{
    int Type;
    union
    {
        MD5_CTX Md5;
        SHA_CTX Sha1;
        SHA256_CTX Sha256;
        SHA512_CTX Sha512;
        Sha3Context Sha3;
    } State;
} Context;

static const uint64_t RoundConstants[24] =
{
    0x0000000000000001ULL, 0x0000000000008082ULL, 0x800000000000808aULL, 0x8000000080008000ULL,
    0x000000000000808bULL, 0x0000000080000001ULL, 0x8000000080008081ULL, 0x8000000000008009ULL,
    0x000000000000008aULL, 0x0000000000000088ULL, 0x0000000080008009ULL, 0x000000008000000aULL,
    0x000000008000808bULL, 0x800000000000008bULL, 0x8000000000008089ULL, 0x8000000000008003ULL,
    0x8000000000008002ULL, 0x8000000000000080ULL, 0x000000000000800aULL, 0x800000008000000aULL,
    0x8000000080008081ULL, 0x8000000000008080ULL, 0x0000000080000001ULL, 0x8000000080008008ULL
};

/* rho offsets and pi destinations, in the order that the pi step visits the lanes from lane 1 */
static const int Rotations[24] = { 1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 2, 14, 27, 41, 56, 8, 25, 43, 62, 18, 39, 61, 20, 44 };
static const int PiLanes[24] = { 10, 7, 11, 17, 18, 3, 5, 16, 8, 21, 24, 4, 15, 23, 19, 13, 12, 2, 20, 14, 22, 9, 6, 1 };

static uint64_t RotateLeft(uint64_t value, int count)
{
    return (value << count) | (value >> (64 - count));
}

static void KeccakF(uint64_t *lanes)
{
    uint64_t columns[5], lane;
    int round, i, j;

    for(round = 0; round < 24; round++)
    {
        for(i = 0; i < 5; i++)
            columns[i] = lanes[i] ^ lanes[i + 5] ^ lanes[i + 10] ^ lanes[i + 15] ^ lanes[i + 20];
        for(i = 0; i < 5; i++)
        {
            lane = columns[(i + 4) % 5] ^ RotateLeft(columns[(i + 1) % 5], 1);
            for(j = 0; j < 25; j += 5)
                lanes[j + i] ^= lane;
        }

        lane = lanes[1];
        for(i = 0; i < 24; i++)
        {
            uint64_t next = lanes[PiLanes[i]];
            lanes[PiLanes[i]] = RotateLeft(lane, Rotations[i]);
            lane = next;
        }

        for(j = 0; j < 25; j += 5)
        {
            for(i = 0; i < 5; i++)
                columns[i] = lanes[j + i];
            for(i = 0; i < 5; i++)
                lanes[j + i] ^= ~columns[(i + 1) % 5] & columns[(i + 2) % 5];
        }

        lanes[0] ^= RoundConstants[round];
    }
}

static void Sha3Absorb(Sha3Context *context, const unsigned char *data, size_t size)
{
    size_t i;

    for(i = 0; i < size; i++)
    {
        context->Lanes[context->Position / 8] ^= (uint64_t)data[i] << (8 * (context->Position % 8));
        if(++context->Position == SHA3_RATE)
        {
            KeccakF(context->Lanes);
            context->Position = 0;
        }
    }
}

static void Sha3Final(Sha3Context *context, unsigned char *digest)
{
    int i;

    context->Lanes[context->Position / 8] ^= (uint64_t)0x06 << (8 * (context->Position % 8));
    context->Lanes[(SHA3_RATE - 1) / 8] ^= (uint64_t)0x80 << (8 * ((SHA3_RATE - 1) % 8));
    KeccakF(context->Lanes);

    for(i = 0; i < SHA3_256_DIGEST_LENGTH; i++)
        digest[i] = (unsigned char)(context->Lanes[i / 8] >> (8 * (i % 8)));
}

JNIEXPORT jlong JNICALL Java_Hashing_Native_Create(JNIEnv *env, jclass cls, jint type)
{
    Context *context = calloc(1, sizeof(Context));

    context->Type = type;
    switch(type)
    {
        case htMD5: MD5_Init(&context->State.Md5); break;
        case htSHA1: SHA1_Init(&context->State.Sha1); break;
        case htSHA224: SHA224_Init(&context->State.Sha256); break;
        case htSHA256: SHA256_Init(&context->State.Sha256); break;
        case htSHA384: SHA384_Init(&context->State.Sha512); break;
        case htSHA512: SHA512_Init(&context->State.Sha512); break;
    }

    return (jlong)(intptr_t)context;
}

JNIEXPORT void JNICALL Java_Hashing_Native_Destroy(JNIEnv *env, jclass cls, jlong pointer)
{
    free((Context *)(intptr_t)pointer);
}

JNIEXPORT void JNICALL Java_Hashing_Native_Update(JNIEnv *env, jclass cls, jlong pointer, jobject buffer, jint size)
{
    Context *context = (Context *)(intptr_t)pointer;
    const unsigned char *data = (*env)->GetDirectBufferAddress(env, buffer);

    switch(context->Type)
    {
        case htMD5: MD5_Update(&context->State.Md5, data, size); break;
        case htSHA1: SHA1_Update(&context->State.Sha1, data, size); break;
        case htSHA224: SHA224_Update(&context->State.Sha256, data, size); break;
        case htSHA256: SHA256_Update(&context->State.Sha256, data, size); break;
        case htSHA384: SHA384_Update(&context->State.Sha512, data, size); break;
        case htSHA512: SHA512_Update(&context->State.Sha512, data, size); break;
        case htSHA3_256: Sha3Absorb(&context->State.Sha3, data, size); break;
    }
}

JNIEXPORT jbyteArray JNICALL Java_Hashing_Native_GetFinalResult(JNIEnv *env, jclass cls, jlong pointer)
{
    Context *context = (Context *)(intptr_t)pointer;
    unsigned char digest[SHA512_DIGEST_LENGTH];
    int size = 0;
    jbyteArray result;

    switch(context->Type)
    {
        case htMD5: MD5_Final(digest, &context->State.Md5); size = MD5_DIGEST_LENGTH; break;
        case htSHA1: SHA1_Final(digest, &context->State.Sha1); size = SHA_DIGEST_LENGTH; break;
        case htSHA224: SHA224_Final(digest, &context->State.Sha256); size = SHA224_DIGEST_LENGTH; break;
        case htSHA256: SHA256_Final(digest, &context->State.Sha256); size = SHA256_DIGEST_LENGTH; break;
        case htSHA384: SHA384_Final(digest, &context->State.Sha512); size = SHA384_DIGEST_LENGTH; break;
        case htSHA512: SHA512_Final(digest, &context->State.Sha512); size = SHA512_DIGEST_LENGTH; break;
        case htSHA3_256: Sha3Final(&context->State.Sha3, digest); size = SHA3_256_DIGEST_LENGTH; break;
    }

    result = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, result, 0, size, (const jbyte *)digest);
    return result;
}

/* The state is the context's own bytes; SHA512_CTX is longer than the size asked, so its tail (num, md_len) is left out
   and rebuilt in SetState. */
JNIEXPORT jbyteArray JNICALL Java_Hashing_Native_GetState(JNIEnv *env, jclass cls, jlong pointer, jint type, jint size)
{
    Context *context = (Context *)(intptr_t)pointer;
    jbyteArray result = (*env)->NewByteArray(env, size);
    jsize count = size < (jint)sizeof(context->State) ? size : (jsize)sizeof(context->State);

    (*env)->SetByteArrayRegion(env, result, 0, count, (const jbyte *)&context->State);
    return result;
}

JNIEXPORT void JNICALL Java_Hashing_Native_SetState(JNIEnv *env, jclass cls, jlong pointer, jint type, jbyteArray state, jint size)
{
    Context *context = (Context *)(intptr_t)pointer;
    jsize count = size < (jint)sizeof(context->State) ? size : (jsize)sizeof(context->State);

    (*env)->GetByteArrayRegion(env, state, 0, count, (jbyte *)&context->State);

    if(type == htSHA384 || type == htSHA512)
    {
        context->State.Sha512.num = (unsigned int)((context->State.Sha512.Nl >> 3) % SHA512_CBLOCK);
        context->State.Sha512.md_len = type == htSHA384 ? SHA384_DIGEST_LENGTH : SHA512_DIGEST_LENGTH;
    }
}
