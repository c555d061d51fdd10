/*
 * Replacement of the stream-parser library behind com.stream.dhparser.DhStreamParser (the maker's
 * native library cannot be had here). It buffers the DVR's byte stream in any pieces and hands it
 * back one whole frame at a time.
 *
 * Its frame layout is its own, shared only with the DVR stand-in (stubs/dvr/DvrStandIn.java):
 *   bytes 0-3  magic "FRM1"
 *   byte  4    encode type, as DahuaSource's DH_ENCODE_* numbers
 *   byte  5    key flag: 0 marks a key frame, as DahuaSource reads Iframe
 *   byte  6    frame rate
 *   byte  7    reserved
 *   bytes 8-11 payload length, little-endian
 * then the payload.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define HEADER_LEN 12

typedef struct {
	unsigned char *data;
	size_t len;
	size_t cap;
} Parser;

static const unsigned char MAGIC[4] = { 'F', 'R', 'M', '1' };

/* The bytes of a heap or direct ByteBuffer from its position to its limit. */
static unsigned char *buffer_bytes(JNIEnv *env, jobject buf, jbyteArray *array, jint *pos, jint *remaining)
{
	jclass cls = (*env)->GetObjectClass(env, buf);
	*pos = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, cls, "position", "()I"));
	*remaining = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, cls, "remaining", "()I"));
	*array = NULL;
	unsigned char *direct = (*env)->GetDirectBufferAddress(env, buf);
	if (direct != NULL)
		return direct + *pos;
	jint offset = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
	*array = (*env)->CallObjectMethod(env, buf, (*env)->GetMethodID(env, cls, "array", "()[B"));
	*pos += offset;
	return NULL;
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

/* Drops the bytes before the next magic, keeping a tail that may be the start of one. */
static void resync(Parser *p)
{
	size_t i = 0;
	while (i + 4 <= p->len && memcmp(p->data + i, MAGIC, 4) != 0)
		i++;
	if (i + 4 > p->len)
		i = p->len > 3 ? p->len - 3 : 0;
	memmove(p->data, p->data + i, p->len - i);
	p->len -= i;
}

JNIEXPORT jlong JNICALL Java_com_stream_dhparser_DhStreamParser_Initialize(JNIEnv *env, jclass cls)
{
	return (jlong) (intptr_t) calloc(1, sizeof(Parser));
}

JNIEXPORT jint JNICALL Java_com_stream_dhparser_DhStreamParser_InputData(JNIEnv *env, jclass cls,
		jlong handle, jobject in)
{
	Parser *p = (Parser *) (intptr_t) handle;
	jbyteArray array;
	jint pos, n;
	unsigned char *src = buffer_bytes(env, in, &array, &pos, &n);
	if (p == NULL || n <= 0)
		return 0;
	if (p->len + n > p->cap) {
		size_t cap = p->cap ? p->cap : 64 * 1024;
		while (cap < p->len + n)
			cap *= 2;
		unsigned char *grown = realloc(p->data, cap);
		if (grown == NULL)
			return -1;
		p->data = grown;
		p->cap = cap;
	}
	if (src != NULL)
		memcpy(p->data + p->len, src, n);
	else
		(*env)->GetByteArrayRegion(env, array, pos, n, (jbyte *) (p->data + p->len));
	p->len += n;
	return n;
}

JNIEXPORT jobject JNICALL Java_com_stream_dhparser_DhStreamParser_GetOneFrame(JNIEnv *env, jclass cls,
		jlong handle, jobject out, jobject info)
{
	Parser *p = (Parser *) (intptr_t) handle;
	set_int(env, info, "Framesize", 0);
	if (p == NULL)
		return info;
	for (;;) {
		resync(p);
		if (p->len < HEADER_LEN)
			return info;
		unsigned char *h = p->data;
		size_t size = h[8] | (h[9] << 8) | (h[10] << 16) | ((size_t) h[11] << 24);
		if (p->len < HEADER_LEN + size)
			return info;
		jbyteArray array;
		jint pos, room;
		unsigned char *dst = buffer_bytes(env, out, &array, &pos, &room);
		int fits = size <= (size_t) room;
		if (fits) {
			if (dst != NULL)
				memcpy(dst, h + HEADER_LEN, size);
			else
				(*env)->SetByteArrayRegion(env, array, pos, size, (jbyte *) (h + HEADER_LEN));
			set_int(env, info, "Framesize", (jint) size);
			set_int(env, info, "VideoTpye", h[4]);
			set_int(env, info, "Iframe", h[5]);
			set_int(env, info, "FrameRate", h[6]);
		}
		memmove(p->data, p->data + HEADER_LEN + size, p->len - HEADER_LEN - size);
		p->len -= HEADER_LEN + size;
		/* A frame larger than the out buffer is dropped and the next one tried. */
		if (fits)
			return info;
	}
}

JNIEXPORT void JNICALL Java_com_stream_dhparser_DhStreamParser_Destroy(JNIEnv *env, jclass cls, jlong handle)
{
	Parser *p = (Parser *) (intptr_t) handle;
	if (p != NULL) {
		free(p->data);
		free(p);
	}
}

JNIEXPORT jlong JNICALL Java_com_stream_dhparser_DhStreamParser_SetParserMode(JNIEnv *env, jclass cls,
		jlong handle, jlong mode)
{
	return 0;
}
