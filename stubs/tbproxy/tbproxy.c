/*
 * Stand-in for libtbproxy, the native HLS caching proxy of ProxyService, which cannot be had here.
 * It serves no traffic: it keeps its state (running, cache folder, prepares, ignored queries) in
 * memory and answers from it, so its measured figures are none.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct prepare {
    char *url;
    int started;
    struct prepare *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int running;
static char *cache_dir;
static char *ignore_querys;
static struct prepare *prepares;

#define FN(type, name) JNIEXPORT type JNICALL Java_com_calvinex_plugin_ProxyService_##name

static char *copy(JNIEnv *env, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return result;
}

static struct prepare *find(const char *url) {
    struct prepare *p = prepares;
    while (p != NULL && strcmp(p->url, url) != 0) {
        p = p->next;
    }
    return p;
}

static void set_all(int started) {
    for (struct prepare *p = prepares; p != NULL; p = p->next) {
        p->started = started;
    }
}

static void remove_prepares(const char *url) {
    struct prepare **link = &prepares;
    while (*link != NULL) {
        struct prepare *p = *link;
        if (url == NULL || strcmp(p->url, url) == 0) {
            *link = p->next;
            free(p->url);
            free(p);
        } else {
            link = &p->next;
        }
    }
}

/* Runs action(url) on the prepare of that URL under the lock */
static void with_url(JNIEnv *env, jstring url, void (*action)(const char *)) {
    char *chars = copy(env, url);
    pthread_mutex_lock(&lock);
    action(chars);
    pthread_mutex_unlock(&lock);
    free(chars);
}

static void add_prepare(const char *url) {
    struct prepare *p = find(url);
    if (p == NULL) {
        p = calloc(1, sizeof(struct prepare));
        p->url = strdup(url);
        p->next = prepares;
        prepares = p;
    }
    p->started = 1;
}

static void stop_prepare(const char *url) {
    struct prepare *p = find(url);
    if (p != NULL) {
        p->started = 0;
    }
}

static void remove_prepare(const char *url) {
    remove_prepares(url);
}

FN(void, startProxy)(JNIEnv *env, jclass cls, jstring dir) {
    char *chars = copy(env, dir);
    pthread_mutex_lock(&lock);
    free(cache_dir);
    cache_dir = chars;
    running = 1;
    pthread_mutex_unlock(&lock);
}

FN(void, stopProxy)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    running = 0;
    set_all(0);
    pthread_mutex_unlock(&lock);
}

FN(void, releaseProxy)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    running = 0;
    remove_prepares(NULL);
    pthread_mutex_unlock(&lock);
}

FN(void, prepareProxy)(JNIEnv *env, jclass cls, jstring url) {
    with_url(env, url, add_prepare);
}

FN(void, stopPrepare)(JNIEnv *env, jclass cls, jstring url) {
    with_url(env, url, stop_prepare);
}

FN(void, removePrepare)(JNIEnv *env, jclass cls, jstring url) {
    with_url(env, url, remove_prepare);
}

FN(void, startPrepares)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    set_all(1);
    pthread_mutex_unlock(&lock);
}

FN(void, stopPrepares)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    set_all(0);
    pthread_mutex_unlock(&lock);
}

FN(void, clearProxy)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    remove_prepares(NULL);
    pthread_mutex_unlock(&lock);
}

/* No traffic passes, so nothing is measured */
FN(jlong, getCurrentBandwidth)(JNIEnv *env, jclass cls) { return 0; }
FN(jlong, getAverage)(JNIEnv *env, jclass cls) { return 0; }
FN(jlong, getBufferCurrent)(JNIEnv *env, jclass cls) { return 0; }
FN(jlong, getBufferMax)(JNIEnv *env, jclass cls) { return 0; }
FN(jstring, getBandwidthsJSON)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "[]"); }
FN(jstring, getChunksJSON)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "[]"); }
FN(jstring, getErrorsJSON)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "[]"); }

/* [{"url":"...","state":"started"|"stopped"}, ...] */
FN(jstring, getCacheJSON)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    size_t size = 3;
    for (struct prepare *p = prepares; p != NULL; p = p->next) {
        size += strlen(p->url) * 6 + 40;
    }
    char *json = malloc(size), *end = json;
    *end++ = '[';
    for (struct prepare *p = prepares; p != NULL; p = p->next) {
        end += sprintf(end, "%s{\"url\":\"", p == prepares ? "" : ",");
        for (const unsigned char *c = (const unsigned char *) p->url; *c; c++) {
            end += *c == '"' || *c == '\\' ? sprintf(end, "\\%c", *c)
                 : *c < 0x20 ? sprintf(end, "\\u%04x", *c) : sprintf(end, "%c", *c);
        }
        end += sprintf(end, "\",\"state\":\"%s\"}", p->started ? "started" : "stopped");
    }
    strcpy(end, "]");
    pthread_mutex_unlock(&lock);
    jstring result = (*env)->NewStringUTF(env, json);
    free(json);
    return result;
}

FN(void, setIgnoreQuerys)(JNIEnv *env, jclass cls, jstring value) {
    char *chars = copy(env, value);
    pthread_mutex_lock(&lock);
    free(ignore_querys);
    ignore_querys = chars;
    pthread_mutex_unlock(&lock);
}

FN(jstring, getIgnoreQuerys)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, ignore_querys == NULL ? "" : ignore_querys);
    pthread_mutex_unlock(&lock);
    return result;
}

FN(jstring, getVersionName)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "stand-in"); }
FN(jint, getVersionCode)(JNIEnv *env, jclass cls) { return 0; }
