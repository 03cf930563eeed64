/* Stand-in for the native library UrlTest (not available): the natives of com.cyviria.ppcore.UrlTest.
 * Each UrlTest fetches its URL over HTTP on the worker's ticks (for an M3U8 the playlist, then its
 * first entry), at most CAP bytes of an endless stream. getDuration: 0 while the test runs, then the
 * milliseconds it took, -1 if it failed; getRate: the bytes per second measured so far. */
#include <jni.h>
#include <stdint.h>
#include "http_fetch.h"

#define TYPE_M3U8 8
#define CAP (1024 * 1024)

typedef struct Test {
	struct Test *next;
	Http h;
} Test;

static Test *g_tests;
static jfieldID g_context;
static int g_running;

static Test *test_of(JNIEnv *env, jobject thiz) {
	return (Test *) (intptr_t) (*env)->GetLongField(env, thiz, g_context);
}

/* A playlist has arrived: the test goes on with its first entry, a segment or a media playlist. */
static void next_entry(Http *h) {
	char uri[2048], path[4096], *line, *save = NULL;
	size_t d;
	for (line = strtok_r(h->buf, "\r\n", &save); line && (*line == '#' || *line == ' '); line = strtok_r(NULL, "\r\n", &save))
		;
	if (line == NULL || strlen(line) >= sizeof uri) {
		h->state = H_FAILED;
		return;
	}
	strcpy(uri, line);
	h->keep = strstr(uri, ".m3u8") != NULL;
	if (strncmp(uri, "http://", 7) == 0) {
		if (!http_url(h, uri)) {
			h->state = H_FAILED;
			return;
		}
	} else {
		d = uri[0] == '/' ? 0 : strcspn(h->path, "?");
		while (d > 0 && h->path[d - 1] != '/')
			d--;
		snprintf(path, sizeof path, "%.*s%s", (int) d, h->path, uri);
		if (strlen(path) >= sizeof h->path) {
			h->state = H_FAILED;
			return;
		}
		strcpy(h->path, path);
	}
	http_begin(h);
}

JNIEXPORT void JNICALL Java_com_cyviria_ppcore_UrlTest_nativeInit(JNIEnv *env, jclass cls) {
	g_context = (*env)->GetFieldID(env, cls, "mNativeContext", "J");
}

JNIEXPORT jboolean JNICALL Java_com_cyviria_ppcore_UrlTest_nativeSetup(JNIEnv *env, jobject thiz, jint type, jstring file) {
	Test *t = calloc(1, sizeof *t);
	const char *url = (*env)->GetStringUTFChars(env, file, NULL);
	t->h.fd = -1;
	t->h.keep = type == TYPE_M3U8;
	if (http_url(&t->h, url))
		http_begin(&t->h);
	else
		http_end(&t->h, H_FAILED);
	(*env)->ReleaseStringUTFChars(env, file, url);
	t->next = g_tests;
	g_tests = t;
	(*env)->SetLongField(env, thiz, g_context, (jlong) (intptr_t) t);
	return t->h.state != H_FAILED;
}

JNIEXPORT void JNICALL Java_com_cyviria_ppcore_UrlTest_nativeRelease(JNIEnv *env, jobject thiz) {
	Test *t = test_of(env, thiz), **p;
	if (t == NULL)
		return;
	for (p = &g_tests; *p != t; p = &(*p)->next)
		;
	*p = t->next;
	if (t->h.fd >= 0)
		close(t->h.fd);
	free(t->h.buf);
	free(t);
	(*env)->SetLongField(env, thiz, g_context, 0);
}

JNIEXPORT jint JNICALL Java_com_cyviria_ppcore_UrlTest_nativeGetDuration(JNIEnv *env, jobject thiz) {
	Test *t = test_of(env, thiz);
	if (t == NULL || t->h.state == H_FAILED)
		return -1;
	return t->h.state == H_DONE ? (jint) (t->h.t_end - t->h.t0) : 0;
}

JNIEXPORT jint JNICALL Java_com_cyviria_ppcore_UrlTest_nativeGetRate(JNIEnv *env, jobject thiz) {
	Test *t = test_of(env, thiz);
	long long ms;
	if (t == NULL || t->h.t0 == 0)
		return 0;
	ms = (t->h.state >= H_DONE ? t->h.t_end : now_ms()) - t->h.t0;
	return (jint) (t->h.body * 1000 / (ms > 0 ? ms : 1));
}

JNIEXPORT void JNICALL Java_com_cyviria_ppcore_UrlTest_nativeStartThread(JNIEnv *env, jclass cls) {
	g_running = 1;
}

/* The worker has stopped: tests still running can no longer finish. */
JNIEXPORT void JNICALL Java_com_cyviria_ppcore_UrlTest_nativeStopThread(JNIEnv *env, jclass cls) {
	Test *t;
	g_running = 0;
	for (t = g_tests; t; t = t->next)
		if (t->h.state < H_DONE)
			http_end(&t->h, H_FAILED);
}

JNIEXPORT void JNICALL Java_com_cyviria_ppcore_UrlTest_nativeOneClick(JNIEnv *env, jclass cls) {
	Test *t;
	for (t = g_tests; t && g_running; t = t->next) {
		http_tick(&t->h, t->h.keep ? 0 : CAP);
		if (t->h.state == H_DONE && t->h.keep)
			next_entry(&t->h);
	}
}
