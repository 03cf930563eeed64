/* Stand-in for the native library multi_play (not available): the natives of
 * com.cyviria.multiplay.JavaMultiPlay. It keeps the sources that AddUrl gives it; once started it
 * probes each over HTTP (a GET of up to PROBE bytes) on the Click ticks. Once Play was called and
 * every probe has ended (or bufTime ms have passed) it selects, among the sources that answered and
 * delivered, the one that answered soonest (list order breaks ties), and calls back onJniCallback
 * with its URL and onJniOnResult with the TsList JSON: per source its Id (AddUrl's index), Selected,
 * Percent (of the probe that arrived) and Time (ms until its reply, -1 for none). */
#include <jni.h>
#include <pthread.h>
#include "http_fetch.h"

#define MAX_SRC 32
#define PROBE (64 * 1024)

typedef struct {
	char url[2048];
	int index;
	Http h;
} Src;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static Src g_src[MAX_SRC];
static int g_count, g_started, g_play, g_decided, g_replay, g_reselect, g_prestop, g_sel = -1;
static int g_cb, g_res;	/* the callbacks registered */
static long long g_start;
/* SetParams: maxMagnification, minMagnification, morePer, backPer, curBufPer, chageBufBandwidth,
 * changeWaitTime and bufTime, the ms a selection waits for the probes */
static int g_params[8] = {1000, 10, 1000, 10, 1000, 5, 30, 4000};
static char *g_pre;	/* the result before the last Stop */
static jclass g_cls;
static jmethodID g_onUrl, g_onResult;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	jclass cls;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK
			|| (cls = (*env)->FindClass(env, "com/cyviria/multiplay/JavaMultiPlay")) == NULL)
		return JNI_ERR;
	g_cls = (*env)->NewGlobalRef(env, cls);
	g_onUrl = (*env)->GetStaticMethodID(env, cls, "onJniCallback", "(Ljava/lang/String;)V");
	g_onResult = (*env)->GetStaticMethodID(env, cls, "onJniOnResult", "(Ljava/lang/String;Z)V");
	return JNI_VERSION_1_6;
}

static int percent(Src *s) {
	return s->h.state == H_DONE ? 100 : (int) (s->h.body * 100 / PROBE);
}

static int answer_ms(Src *s) {
	return s->h.t_head ? (int) (s->h.t_head - s->h.t0) : -1;
}

static char *json(void) {
	char *j = malloc(32 + g_count * 100);
	int i, n = sprintf(j, "{\"TsList\":[");
	for (i = 0; i < g_count; i++)
		n += sprintf(j + n, "%s{\"Id\":%d,\"Selected\":%d,\"Percent\":%d,\"Time\":%d}", i ? "," : "",
				g_src[i].index, i == g_sel, percent(&g_src[i]), answer_ms(&g_src[i]));
	strcpy(j + n, "]}");
	return j;
}

static void probe(Src *s) {
	if (s->h.fd >= 0)
		close(s->h.fd);
	free(s->h.buf);
	memset(&s->h, 0, sizeof s->h);
	s->h.fd = -1;
	if (http_url(&s->h, s->url))
		http_begin(&s->h);
	else
		http_end(&s->h, H_FAILED);
}

static void give_up_probes(void) {
	int i;
	for (i = 0; i < g_count; i++)
		if (g_src[i].h.state < H_DONE)
			http_end(&g_src[i].h, H_FAILED);
}

static void stop_all(int pre) {
	int i;
	free(g_pre);
	g_pre = json();
	for (i = 0; i < g_count; i++) {
		if (g_src[i].h.fd >= 0)
			close(g_src[i].h.fd);
		free(g_src[i].h.buf);
	}
	g_count = g_started = g_play = g_decided = g_replay = g_reselect = 0;
	g_sel = -1;
	g_prestop = pre;
}

static jstring new_string(JNIEnv *env, const char *s) {
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT void JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_init(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&g_lock);
	stop_all(0);
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_delete(JNIEnv *env, jobject thiz) {
	Java_com_cyviria_multiplay_JavaMultiPlay_init(env, thiz);
}

JNIEXPORT void JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_Click(JNIEnv *env, jobject thiz) {
	char url[2048] = "", *res = NULL;
	int i, pending = 0, playing = 0, old;
	jstring s;
	pthread_mutex_lock(&g_lock);
	if (g_started) {
		for (i = 0; i < g_count; i++) {
			if (g_src[i].h.state == H_IDLE)
				probe(&g_src[i]);
			http_tick(&g_src[i].h, PROBE);
			pending += g_src[i].h.state < H_DONE;
		}
		if ((g_play || g_reselect) && !g_decided && (!pending || now_ms() - g_start >= g_params[7])) {
			old = g_sel;
			g_sel = -1;
			give_up_probes();
			for (i = 0; i < g_count; i++)
				if (g_src[i].h.state == H_DONE && (g_sel < 0 || answer_ms(&g_src[i]) < answer_ms(&g_src[g_sel])))
					g_sel = i;
			g_decided = 1;
			g_replay |= g_sel >= 0 && g_play && (!g_reselect || g_sel != old);
			g_reselect = 0;
			playing = g_sel >= 0 && g_play;
			if (g_res)
				res = json();
		}
		if (g_replay && g_sel >= 0 && g_cb)
			strcpy(url, g_src[g_sel].url);
		g_replay = 0;
	}
	pthread_mutex_unlock(&g_lock);
	if (*url) {
		s = new_string(env, url);
		(*env)->CallStaticVoidMethod(env, g_cls, g_onUrl, s);
		(*env)->DeleteLocalRef(env, s);
	}
	if (res) {
		s = new_string(env, res);
		(*env)->CallStaticVoidMethod(env, g_cls, g_onResult, s, (jboolean) playing);
		(*env)->DeleteLocalRef(env, s);
		free(res);
	}
}

JNIEXPORT void JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_SetConfig(JNIEnv *env, jobject thiz, jstring config) {
	const char *c = (*env)->GetStringUTFChars(env, config, NULL);
	pthread_mutex_lock(&g_lock);
	sscanf(c, "%d,%d,%d,%d,%d,%d,%d,%d", &g_params[0], &g_params[1], &g_params[2], &g_params[3],
			&g_params[4], &g_params[5], &g_params[6], &g_params[7]);
	pthread_mutex_unlock(&g_lock);
	(*env)->ReleaseStringUTFChars(env, config, c);
}

JNIEXPORT jboolean JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_AddUrl(JNIEnv *env, jobject thiz, jstring url, jint type, jint index) {
	const char *u = (*env)->GetStringUTFChars(env, url, NULL);
	int ok;
	pthread_mutex_lock(&g_lock);
	ok = g_count < MAX_SRC && strlen(u) < sizeof g_src[0].url;
	if (ok) {
		memset(&g_src[g_count], 0, sizeof g_src[0]);
		strcpy(g_src[g_count].url, u);
		g_src[g_count].index = index;
		g_src[g_count].h.fd = -1;
		g_count++;
	}
	pthread_mutex_unlock(&g_lock);
	(*env)->ReleaseStringUTFChars(env, url, u);
	return ok;
}

JNIEXPORT void JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_Start(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&g_lock);
	g_started = 1;
	g_decided = g_prestop = 0;
	g_start = now_ms();
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_RegisterCallback(JNIEnv *env, jobject thiz, jboolean on) {
	g_cb = on;
}

JNIEXPORT void JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_RegisterOnResult(JNIEnv *env, jobject thiz, jboolean on) {
	g_res = on;
}

JNIEXPORT void JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_Stop(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&g_lock);
	stop_all(0);
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_StopPre(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&g_lock);
	stop_all(1);
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_IsPreStop(JNIEnv *env, jobject thiz) {
	return g_prestop;
}

JNIEXPORT void JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_Play(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&g_lock);
	g_play = 1;
	g_replay = g_decided;
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_RePlay(JNIEnv *env, jobject thiz) {
	int ok;
	pthread_mutex_lock(&g_lock);
	ok = g_sel >= 0;
	g_replay = ok;
	pthread_mutex_unlock(&g_lock);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_SetReSelection(JNIEnv *env, jobject thiz) {
	int i, ok;
	pthread_mutex_lock(&g_lock);
	ok = g_decided && g_play;
	if (ok) {
		for (i = 0; i < g_count; i++)
			probe(&g_src[i]);
		g_decided = 0;
		g_reselect = 1;
		g_start = now_ms();
	}
	pthread_mutex_unlock(&g_lock);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_StopReSelection(JNIEnv *env, jobject thiz) {
	int was;
	pthread_mutex_lock(&g_lock);
	was = g_reselect;
	if (was) {
		give_up_probes();
		g_reselect = 0;
		g_decided = 1;
	}
	pthread_mutex_unlock(&g_lock);
	return was;
}

JNIEXPORT jboolean JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_IsReSelectionFinish(JNIEnv *env, jobject thiz) {
	return !g_reselect;
}

JNIEXPORT void JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_SetParams(JNIEnv *env, jobject thiz, jint maxMagnification,
		jint minMagnification, jint morePer, jint backPer, jint curBufPer, jint chageBufBandwidth, jint changeWaitTime, jint bufTime) {
	int p[8] = {maxMagnification, minMagnification, morePer, backPer, curBufPer, chageBufBandwidth, changeWaitTime, bufTime};
	pthread_mutex_lock(&g_lock);
	memcpy(g_params, p, sizeof p);
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_GetCurBufPer(JNIEnv *env, jobject thiz) {
	int r;
	pthread_mutex_lock(&g_lock);
	r = g_sel >= 0 ? percent(&g_src[g_sel]) : 0;
	pthread_mutex_unlock(&g_lock);
	return r;
}

JNIEXPORT jint JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_GetCurRate(JNIEnv *env, jobject thiz) {
	Http *h;
	int r = 0;
	pthread_mutex_lock(&g_lock);
	if (g_sel >= 0) {
		h = &g_src[g_sel].h;
		r = (int) (h->body * 1000 / (h->t_end > h->t0 ? h->t_end - h->t0 : 1));
	}
	pthread_mutex_unlock(&g_lock);
	return r;
}

JNIEXPORT jstring JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_GetResult(JNIEnv *env, jobject thiz) {
	char *j;
	jstring s;
	pthread_mutex_lock(&g_lock);
	j = json();
	pthread_mutex_unlock(&g_lock);
	s = new_string(env, j);
	free(j);
	return s;
}

JNIEXPORT jstring JNICALL Java_com_cyviria_multiplay_JavaMultiPlay_GetPreResult(JNIEnv *env, jobject thiz) {
	jstring s;
	pthread_mutex_lock(&g_lock);
	s = new_string(env, g_pre ? g_pre : "");
	pthread_mutex_unlock(&g_lock);
	return s;
}
