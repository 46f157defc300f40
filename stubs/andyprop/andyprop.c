/*
 * Stand-in for libandyprop, the host's native library behind org.lorvetra.andy.AndyProp: an
 * in-memory property table, guarded by one lock. A property that was never set reads as null.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

struct property {
    char *name;
    char *value;
    struct property *next;
};

static struct property *properties;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct property *find(const char *name) {
    struct property *p;
    for (p = properties; p != NULL; p = p->next) {
        if (strcmp(p->name, name) == 0) {
            return p;
        }
    }
    return NULL;
}

JNIEXPORT jstring JNICALL Java_org_lorvetra_andy_AndyProp_get_1andy(JNIEnv *env, jclass cls, jstring prop) {
    const char *name = (*env)->GetStringUTFChars(env, prop, NULL);
    jstring result = NULL;
    pthread_mutex_lock(&lock);
    struct property *p = find(name);
    if (p != NULL) {
        result = (*env)->NewStringUTF(env, p->value);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, prop, name);
    return result;
}

JNIEXPORT void JNICALL Java_org_lorvetra_andy_AndyProp_set_1andy(JNIEnv *env, jclass cls, jstring prop, jstring value) {
    const char *name = (*env)->GetStringUTFChars(env, prop, NULL);
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    pthread_mutex_lock(&lock);
    struct property *p = find(name);
    if (p == NULL) {
        p = calloc(1, sizeof *p);
        p->name = strdup(name);
        p->next = properties;
        properties = p;
    } else {
        free(p->value);
    }
    p->value = strdup(text);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, value, text);
    (*env)->ReleaseStringUTFChars(env, prop, name);
}
