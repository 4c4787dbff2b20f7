/*
 * Stand-in for the SDK maker's native core (libnecore-jni), which can't be had.
 *
 * A small JNI library in plain C implementing only the `external` members of
 * ai.numbereight.sdk that the project's jobs reach:
 *  - the engine's pub/sub: per topic the current event and the live subscriptions;
 *    a PublishChannel's publish() stores the event and, while inference is started,
 *    calls call(topic, event) on each live subscription of that topic. Filters pass
 *    through unparsed. There is no inference: a run or a test publishes context values
 *    through Engine.registerPublisher, as the device would.
 *  - ConsentOptions (one flag per ConsentOptionsProperty ordinal) and the app's consent
 *    kept by ConsentService, which hears of every set through onConsentChange.
 *  - the services' natives: register(), AuthService's API key, FileService's paths,
 *    ServiceManager.clear(), CacheService (handed on to its Kotlin *Impl functions),
 *    HTTPRequest/HTTPResponse values (kept in the fields the classes declare), and the
 *    platform sensors' create/destroy (no sensing).
 * Built by the Maven build (pom.xml, execution "necore") into target/native.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <ftw.h>
#include <unistd.h>
#include <sys/random.h>
#include <sys/stat.h>

#define PKG "ai/numbereight/sdk/"
#define FN(cls, name) JNICALL Java_ai_numbereight_sdk_##cls##_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- helpers ---------------------------------------------------------------------- */

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static jlong get_handle(JNIEnv *env, jobject obj) {
    return (*env)->GetLongField(env, obj, field(env, obj, "mNativeHandle", "J"));
}

static void set_handle(JNIEnv *env, jobject obj, jlong value) {
    (*env)->SetLongField(env, obj, field(env, obj, "mNativeHandle", "J"), value);
}

static jobject get_obj(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetObjectField(env, obj, field(env, obj, name, sig));
}

static void set_obj(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject v) {
    (*env)->SetObjectField(env, obj, field(env, obj, name, sig), v);
}

/* Copies a Java string into malloc'd memory (NULL for null). */
static char *dup_string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static void random_uuid(unsigned char out[16]) {
    if (getrandom(out, 16, 0) != 16) {
        for (int i = 0; i < 16; i++) out[i] = (unsigned char) rand();
    }
    out[6] = (out[6] & 0x0f) | 0x40; /* version 4 */
    out[8] = (out[8] & 0x3f) | 0x80; /* RFC 4122 variant */
}

static jbyteArray uuid_array(JNIEnv *env, const unsigned char uuid[16]) {
    jbyteArray a = (*env)->NewByteArray(env, 16);
    (*env)->SetByteArrayRegion(env, a, 0, 16, (const jbyte *) uuid);
    return a;
}

/* ---- engine ----------------------------------------------------------------------- */

#define ENGINE "ai/numbereight/sdk/engine/Engine"
#define EVENT_SIG "Lai/numbereight/sdk/types/event/Event;"

struct topic {           /* the current event of a topic */
    char *name;
    jobject event;       /* global ref */
    struct topic *next;
};

struct sub {             /* a live subscription */
    jlong id;            /* the Subscription's mNativeHandle */
    char *topic;
    jobject callback;    /* global ref to an Engine.Callback */
    struct sub *next;
};

static struct topic *topics;
static struct sub *subs;
static jlong last_id;
static int inference_started;

static struct topic *find_topic(const char *name) {
    for (struct topic *t = topics; t; t = t->next)
        if (strcmp(t->name, name) == 0) return t;
    return NULL;
}

/* A new local ref to the current event of a topic, or NULL. */
static jobject current_event(JNIEnv *env, jstring topic) {
    char *name = dup_string(env, topic);
    pthread_mutex_lock(&lock);
    struct topic *t = find_topic(name);
    jobject ev = t ? (*env)->NewLocalRef(env, t->event) : NULL;
    pthread_mutex_unlock(&lock);
    free(name);
    return ev;
}

static void call_callback(JNIEnv *env, jobject callback, jstring topic, jobject event) {
    jclass cls = (*env)->GetObjectClass(env, callback);
    jmethodID call = (*env)->GetMethodID(env, cls, "call", "(Ljava/lang/String;" EVENT_SIG ")V");
    (*env)->DeleteLocalRef(env, cls);
    if (call) (*env)->CallVoidMethod(env, callback, call, topic, event);
}

JNIEXPORT void FN(engine_Engine, create)(JNIEnv *env, jobject self) {
    set_handle(env, self, 1);
}

JNIEXPORT void FN(engine_Engine, destroy)(JNIEnv *env, jobject self) {
    (void) env; (void) self; /* the engine's state lives as long as the process */
}

JNIEXPORT void FN(engine_Engine, startInference)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    inference_started = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(engine_Engine, stopInference)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    inference_started = 0;
    pthread_mutex_unlock(&lock);
}

/* The topic's current event, or null when nothing was published on it. */
JNIEXPORT jobject FN(engine_Engine, get)(JNIEnv *env, jobject self, jstring topic, jstring filter) {
    (void) self; (void) filter;
    return current_event(env, topic);
}

/* Answers the callback with the topic's current event; false when there is none. */
JNIEXPORT jboolean FN(engine_Engine, request)(JNIEnv *env, jobject self, jstring topic,
                                              jstring filter, jobject callback) {
    (void) self; (void) filter;
    jobject ev = current_event(env, topic);
    if (ev == NULL) return JNI_FALSE;
    call_callback(env, callback, topic, ev);
    (*env)->DeleteLocalRef(env, ev);
    return JNI_TRUE;
}

JNIEXPORT jobject FN(engine_Engine, subscribe)(JNIEnv *env, jobject self, jstring topic,
                                               jstring filter, jobject qos, jobject qosCallback,
                                               jobject callback) {
    (void) filter; (void) qos; (void) qosCallback;
    jclass cls = (*env)->FindClass(env, ENGINE "$Subscription");
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(L" ENGINE ";)V");
    jobject sub = (*env)->NewObject(env, cls, ctor, self);
    if (sub == NULL) return NULL;

    struct sub *s = calloc(1, sizeof *s);
    unsigned char uuid[16];
    random_uuid(uuid);
    s->topic = dup_string(env, topic);
    s->callback = (*env)->NewGlobalRef(env, callback);
    pthread_mutex_lock(&lock);
    s->id = ++last_id;
    s->next = subs;
    subs = s;
    pthread_mutex_unlock(&lock);

    set_handle(env, sub, s->id);
    set_obj(env, sub, "topic", "Ljava/lang/String;", topic);
    jbyteArray u = uuid_array(env, uuid);
    set_obj(env, sub, "uuid", "[B", u);
    (*env)->DeleteLocalRef(env, u);
    return sub;
}

/* Ends delivery to this subscription; later calls do nothing. */
JNIEXPORT void FN(engine_Engine_00024Subscription, cancel)(JNIEnv *env, jobject self) {
    jlong id = get_handle(env, self);
    struct sub *gone = NULL;
    pthread_mutex_lock(&lock);
    for (struct sub **p = &subs; *p; p = &(*p)->next) {
        if ((*p)->id == id) {
            gone = *p;
            *p = gone->next;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    if (gone) {
        (*env)->DeleteGlobalRef(env, gone->callback);
        free(gone->topic);
        free(gone);
    }
}

JNIEXPORT jstring FN(engine_Engine_00024Subscription, getTopic)(JNIEnv *env, jobject self) {
    return get_obj(env, self, "topic", "Ljava/lang/String;");
}

JNIEXPORT jbyteArray FN(engine_Engine_00024Subscription, getUuid)(JNIEnv *env, jobject self) {
    return get_obj(env, self, "uuid", "[B");
}

/* Only cancel() ends a subscription; the wrapper holds no native memory. */
JNIEXPORT void FN(engine_Engine_00024Subscription, destroy)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
}

/* registerPublisher(String) is bound by its long name: the overload taking an EventHandler
 * is not implemented. */
JNIEXPORT jobject FN(engine_Engine, registerPublisher__Ljava_lang_String_2)(JNIEnv *env,
                                                                           jobject self,
                                                                           jstring topic) {
    jclass cls = (*env)->FindClass(env, ENGINE "$PublishChannel");
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(L" ENGINE ";)V");
    jobject ch = (*env)->NewObject(env, cls, ctor, self);
    if (ch == NULL) return NULL;

    unsigned char uuid[16];
    random_uuid(uuid);
    pthread_mutex_lock(&lock);
    jlong id = ++last_id;
    pthread_mutex_unlock(&lock);

    set_handle(env, ch, id);
    (*env)->SetIntField(env, ch, field(env, ch, "id", "I"), (jint) id);
    (*env)->SetBooleanField(env, ch, field(env, ch, "isActive", "Z"), JNI_TRUE);
    (*env)->SetBooleanField(env, ch, field(env, ch, "isOpen", "Z"), JNI_TRUE);
    set_obj(env, ch, "path", "Ljava/lang/String;", topic);
    set_obj(env, ch, "topic", "Ljava/lang/String;", topic);
    jbyteArray u = uuid_array(env, uuid);
    set_obj(env, ch, "uuid", "[B", u);
    (*env)->DeleteLocalRef(env, u);
    return ch;
}

JNIEXPORT jint FN(engine_Engine_00024PublishChannel, getId)(JNIEnv *env, jobject self) {
    return (*env)->GetIntField(env, self, field(env, self, "id", "I"));
}

JNIEXPORT jstring FN(engine_Engine_00024PublishChannel, getPath)(JNIEnv *env, jobject self) {
    return get_obj(env, self, "path", "Ljava/lang/String;");
}

JNIEXPORT jstring FN(engine_Engine_00024PublishChannel, getTopic)(JNIEnv *env, jobject self) {
    return get_obj(env, self, "topic", "Ljava/lang/String;");
}

JNIEXPORT jbyteArray FN(engine_Engine_00024PublishChannel, getUuid)(JNIEnv *env, jobject self) {
    return get_obj(env, self, "uuid", "[B");
}

JNIEXPORT jboolean FN(engine_Engine_00024PublishChannel, isActive)(JNIEnv *env, jobject self) {
    return (*env)->GetBooleanField(env, self, field(env, self, "isActive", "Z"));
}

JNIEXPORT jboolean FN(engine_Engine_00024PublishChannel, isOpen)(JNIEnv *env, jobject self) {
    return (*env)->GetBooleanField(env, self, field(env, self, "isOpen", "Z"));
}

/* Stores the event as the topic's current one, then (while inference is started) calls
 * each live subscription of the topic, outside the lock. A callback's exception stops
 * the delivery and reaches the publisher. */
JNIEXPORT void FN(engine_Engine_00024PublishChannel, publish)(JNIEnv *env, jobject self,
                                                             jobject event) {
    jstring topic = get_obj(env, self, "topic", "Ljava/lang/String;");
    char *name = dup_string(env, topic);
    jobject stored = (*env)->NewGlobalRef(env, event);
    jobject old = NULL;
    int n = 0;

    pthread_mutex_lock(&lock);
    struct topic *t = find_topic(name);
    if (t == NULL) {
        t = calloc(1, sizeof *t);
        t->name = strdup(name);
        t->next = topics;
        topics = t;
    }
    old = t->event;
    t->event = stored;
    if (inference_started)
        for (struct sub *s = subs; s; s = s->next)
            if (strcmp(s->topic, name) == 0) n++;
    pthread_mutex_unlock(&lock);
    if (old) (*env)->DeleteGlobalRef(env, old);

    jobject *callbacks = NULL;
    if (n > 0 && (*env)->EnsureLocalCapacity(env, n + 8) == 0) {
        callbacks = calloc(n, sizeof *callbacks);
        int i = 0;
        pthread_mutex_lock(&lock);
        if (inference_started)
            for (struct sub *s = subs; s && i < n; s = s->next)
                if (strcmp(s->topic, name) == 0)
                    callbacks[i++] = (*env)->NewLocalRef(env, s->callback);
        pthread_mutex_unlock(&lock);
        n = i;
    } else {
        n = 0;
    }
    free(name);

    /* Oldest subscription first: the list holds the newest at its head. */
    for (int i = n - 1; i >= 0; i--) {
        if (!(*env)->ExceptionCheck(env)) call_callback(env, callbacks[i], topic, event);
        (*env)->DeleteLocalRef(env, callbacks[i]);
    }
    free(callbacks);
    (*env)->DeleteLocalRef(env, topic);
}

JNIEXPORT void FN(engine_Engine_00024PublishChannel, destroy)(JNIEnv *env, jobject self) {
    (void) env; (void) self; /* the channel's values live in its fields */
}

/* ---- consent ---------------------------------------------------------------------- */

#define CONSENT "ai/numbereight/sdk/ConsentOptions"
#define CONSENT_SIG "L" CONSENT ";"

/* ConsentOptionsProperty's constants, by ordinal. */
static const char *const consent_names[] = {
    "ALLOW_PROCESSING", "ALLOW_STORAGE", "ALLOW_SENSOR_ACCESS",
    "ALLOW_USE_FOR_SECURITY", "ALLOW_USE_FOR_AD_PROFILES", "ALLOW_USE_FOR_REPORTING",
};
#define CONSENT_COUNT ((int) (sizeof consent_names / sizeof consent_names[0]))
#define CONSENT_ALL ((1u << CONSENT_COUNT) - 1)

struct consent { unsigned flags; };

static unsigned app_consent; /* the app's consent, kept by ConsentService */

static struct consent *consent_of(JNIEnv *env, jobject obj) {
    return (struct consent *) (intptr_t) get_handle(env, obj);
}

/* A new ConsentOptions holding these flags. */
static jobject new_consent(JNIEnv *env, unsigned flags) {
    jclass cls = (*env)->FindClass(env, CONSENT);
    if (cls == NULL) return NULL;
    jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->DeleteLocalRef(env, cls);
    if (obj != NULL && consent_of(env, obj) != NULL) consent_of(env, obj)->flags = flags;
    return obj;
}

JNIEXPORT void FN(ConsentOptions, create)(JNIEnv *env, jobject self, jstring consentString) {
    (void) consentString;
    set_handle(env, self, (jlong) (intptr_t) calloc(1, sizeof(struct consent)));
}

JNIEXPORT void FN(ConsentOptions, destroy)(JNIEnv *env, jobject self) {
    free(consent_of(env, self));
    set_handle(env, self, 0);
}

JNIEXPORT jobject FN(ConsentOptions, clone)(JNIEnv *env, jobject self) {
    return new_consent(env, consent_of(env, self)->flags);
}

JNIEXPORT void FN(ConsentOptions, setNative)(JNIEnv *env, jobject self, jint key, jboolean value) {
    if (key < 0 || key >= CONSENT_COUNT) return;
    struct consent *c = consent_of(env, self);
    if (value) c->flags |= 1u << key;
    else c->flags &= ~(1u << key);
}

JNIEXPORT jboolean FN(ConsentOptions, getNative)(JNIEnv *env, jobject self, jint key) {
    if (key < 0 || key >= CONSENT_COUNT) return JNI_FALSE;
    return (consent_of(env, self)->flags >> key) & 1u ? JNI_TRUE : JNI_FALSE;
}

/* JSON object of the flags, e.g. {"ALLOW_PROCESSING":true,...}. */
JNIEXPORT jstring FN(ConsentOptions, serialize)(JNIEnv *env, jobject self) {
    unsigned flags = consent_of(env, self)->flags;
    char buf[512];
    size_t len = 0;
    buf[len++] = '{';
    for (int i = 0; i < CONSENT_COUNT; i++)
        len += snprintf(buf + len, sizeof buf - len, "%s\"%s\":%s", i ? "," : "",
                        consent_names[i], (flags >> i) & 1u ? "true" : "false");
    snprintf(buf + len, sizeof buf - len, "}");
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jboolean FN(ConsentOptions, equals)(JNIEnv *env, jobject self, jobject other) {
    if (other == NULL) return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, self);
    jboolean same = (*env)->IsInstanceOf(env, other, cls);
    (*env)->DeleteLocalRef(env, cls);
    if (!same) return JNI_FALSE;
    return consent_of(env, self)->flags == consent_of(env, other)->flags;
}

JNIEXPORT jint FN(ConsentOptions, hashCode)(JNIEnv *env, jobject self) {
    return (jint) consent_of(env, self)->flags;
}

JNIEXPORT jobject FN(ConsentOptions, withConsentToAll)(JNIEnv *env, jclass cls) {
    (void) cls;
    return new_consent(env, CONSENT_ALL);
}

JNIEXPORT jobject FN(ConsentOptions, withConsentToNone)(JNIEnv *env, jclass cls) {
    (void) cls;
    return new_consent(env, 0);
}

/* The IAB vendor id is not known to this project: 0 stands for "none". */
#define NE_IAB_VENDOR_ID 0

JNIEXPORT jint FN(platform_ConsentService, getIABVendorId)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    return NE_IAB_VENDOR_ID;
}

JNIEXPORT void FN(platform_ConsentService, register)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
}

/* A copy of the app's consent (none until the app sets it). */
JNIEXPORT jobject FN(platform_ConsentService, getNative)(JNIEnv *env, jobject self) {
    (void) self;
    pthread_mutex_lock(&lock);
    unsigned flags = app_consent;
    pthread_mutex_unlock(&lock);
    return new_consent(env, flags);
}

/* Keeps the given consent and tells ConsentService.onConsentChange. */
JNIEXPORT void FN(platform_ConsentService, setNative)(JNIEnv *env, jobject self, jobject options) {
    if (options == NULL) return;
    pthread_mutex_lock(&lock);
    app_consent = consent_of(env, options)->flags;
    pthread_mutex_unlock(&lock);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "onConsentChange", "(" CONSENT_SIG ")V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, options);
    (*env)->DeleteLocalRef(env, cls);
}

/* ---- services --------------------------------------------------------------------- */

JNIEXPORT void FN(platform_UUIDService, register)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
}

JNIEXPORT void FN(platform_LocaleService, register)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
}

JNIEXPORT void FN(platform_VersionService, register)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
}

JNIEXPORT void FN(platform_HTTPService, register)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
}

static char *api_key;

JNIEXPORT void FN(platform_AuthService, register)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
}

JNIEXPORT jstring FN(platform_AuthService, getApiKey)(JNIEnv *env, jobject self) {
    (void) self;
    pthread_mutex_lock(&lock);
    jstring s = (*env)->NewStringUTF(env, api_key ? api_key : "");
    pthread_mutex_unlock(&lock);
    return s;
}

JNIEXPORT void FN(platform_AuthService, setApiKey)(JNIEnv *env, jobject self, jstring key) {
    (void) self;
    char *copy = dup_string(env, key);
    pthread_mutex_lock(&lock);
    free(api_key);
    api_key = copy;
    pthread_mutex_unlock(&lock);
}

/* FileService: roots by FileService.Location ordinal (PERMANENT, CACHE, MODELS). */
static char *file_roots[3];

JNIEXPORT void FN(platform_FileService, register)(JNIEnv *env, jobject self, jstring modelPath,
                                                   jstring persistencePath, jstring cachePath) {
    (void) self;
    char *roots[3] = {dup_string(env, persistencePath), dup_string(env, cachePath),
                      dup_string(env, modelPath)};
    pthread_mutex_lock(&lock);
    for (int i = 0; i < 3; i++) {
        free(file_roots[i]);
        file_roots[i] = roots[i];
    }
    pthread_mutex_unlock(&lock);
}

/* "<root of location>/<path>" in malloc'd memory, or NULL for an unknown location. */
static char *file_path(JNIEnv *env, jstring path, jint location) {
    if (location < 0 || location > 2) return NULL;
    char *rel = path ? dup_string(env, path) : strdup("");
    char *full = NULL;
    pthread_mutex_lock(&lock);
    if (file_roots[location] && asprintf(&full, "%s/%s", file_roots[location], rel) < 0)
        full = NULL;
    pthread_mutex_unlock(&lock);
    free(rel);
    return full;
}

static int remove_entry(const char *path, const struct stat *st, int flag, struct FTW *ftw) {
    (void) st; (void) flag;
    if (ftw->level == 0) return 0; /* the root itself stays */
    return remove(path);
}

/* Deletes everything under the root of a location; an absent root is already clear. */
static jboolean clear_location(JNIEnv *env, jint location) {
    char *root = file_path(env, NULL, location);
    if (root == NULL) return JNI_FALSE;
    struct stat st;
    jboolean ok = stat(root, &st) != 0 ||
                  nftw(root, remove_entry, 16, FTW_DEPTH | FTW_PHYS) == 0;
    free(root);
    return ok;
}

JNIEXPORT jboolean FN(platform_FileService, clearNative)(JNIEnv *env, jobject self, jint location) {
    (void) self;
    return clear_location(env, location);
}

JNIEXPORT jboolean FN(platform_FileService, existsNative)(JNIEnv *env, jobject self, jstring path,
                                                          jint location) {
    (void) self;
    char *full = file_path(env, path, location);
    jboolean exists = full != NULL && access(full, F_OK) == 0;
    free(full);
    return exists;
}

/* Sets the file's times to now, creating it when missing. */
JNIEXPORT void FN(platform_FileService, touchNative)(JNIEnv *env, jobject self, jstring path,
                                                     jint location) {
    (void) self;
    char *full = file_path(env, path, location);
    if (full == NULL) return;
    int fd = open(full, O_WRONLY | O_CREAT, 0600);
    if (fd >= 0) close(fd);
    utimensat(AT_FDCWD, full, NULL, 0);
    free(full);
}

/* CacheService: the storage is the Kotlin side's; its *Impl functions do the work. */
#define CACHE "ai/numbereight/sdk/platform/CacheService"
#define VISIBILITY_SIG "L" CACHE "$Visibility;"

struct observer {
    char uuid[37];
    char *key;
    jobject visibility;  /* global ref to the enum constant */
    jobject callback;    /* global ref to a CacheService.ObserverCallback */
    struct observer *next;
};

static struct observer *observers;

static jclass cache_class(JNIEnv *env) {
    return (*env)->FindClass(env, CACHE);
}

JNIEXPORT void FN(platform_CacheService, register)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
}

JNIEXPORT jstring FN(platform_CacheService, get)(JNIEnv *env, jobject self, jstring key,
                                                 jobject visibility) {
    (void) self;
    jclass cls = cache_class(env);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "getImpl",
                                            "(Ljava/lang/String;" VISIBILITY_SIG ")Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, key, visibility) : NULL;
}

JNIEXPORT void FN(platform_CacheService, set)(JNIEnv *env, jobject self, jstring key,
                                              jstring value, jobject visibility) {
    (void) self;
    jclass cls = cache_class(env);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "setImpl",
                                            "(Ljava/lang/String;Ljava/lang/String;" VISIBILITY_SIG ")V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, key, value, visibility);
}

JNIEXPORT void FN(platform_CacheService, remove)(JNIEnv *env, jobject self, jstring key,
                                                 jobject visibility) {
    (void) self;
    jclass cls = cache_class(env);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "removeImpl",
                                            "(Ljava/lang/String;" VISIBILITY_SIG ")V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, key, visibility);
}

static void cache_clear(JNIEnv *env) {
    jclass cls = cache_class(env);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "clearImpl", "()V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void FN(platform_CacheService, clear)(JNIEnv *env, jobject self) {
    (void) self;
    cache_clear(env);
}

/* Starts watching the key (observeImpl) and returns an Observer whose uuid names the callback. */
JNIEXPORT jobject FN(platform_CacheService, observe)(JNIEnv *env, jobject self, jstring key,
                                                     jobject visibility, jobject callback) {
    (void) self;
    jclass cls = cache_class(env);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "observeImpl",
                                            "(Ljava/lang/String;" VISIBILITY_SIG ")V");
    if (m == NULL) return NULL;
    (*env)->CallStaticVoidMethod(env, cls, m, key, visibility);
    if ((*env)->ExceptionCheck(env)) return NULL;

    jclass ocls = (*env)->FindClass(env, CACHE "$Observer");
    if (ocls == NULL) return NULL;
    jobject obs = (*env)->NewObject(env, ocls, (*env)->GetMethodID(env, ocls, "<init>", "()V"));
    if (obs == NULL) return NULL;

    struct observer *o = calloc(1, sizeof *o);
    unsigned char u[16];
    random_uuid(u);
    snprintf(o->uuid, sizeof o->uuid,
             "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
             u[0], u[1], u[2], u[3], u[4], u[5], u[6], u[7],
             u[8], u[9], u[10], u[11], u[12], u[13], u[14], u[15]);
    o->key = dup_string(env, key);
    o->visibility = (*env)->NewGlobalRef(env, visibility);
    o->callback = (*env)->NewGlobalRef(env, callback);
    jstring id = (*env)->NewStringUTF(env, o->uuid);
    set_obj(env, obs, "uuid", "Ljava/lang/String;", id);
    (*env)->DeleteLocalRef(env, id);

    pthread_mutex_lock(&lock);
    o->next = observers;
    observers = o;
    pthread_mutex_unlock(&lock);
    return obs;
}

/* Calls onChange(value) on each observer of this key and visibility, outside the lock. */
JNIEXPORT void FN(platform_CacheService, emitStorageChange)(JNIEnv *env, jobject self, jstring key,
                                                            jstring value, jobject visibility) {
    (void) self;
    char *k = dup_string(env, key);
    int n = 0;
    pthread_mutex_lock(&lock);
    for (struct observer *o = observers; o; o = o->next) n++;
    pthread_mutex_unlock(&lock);
    if (n == 0 || (*env)->EnsureLocalCapacity(env, n + 8) != 0) {
        free(k);
        return;
    }
    jobject *callbacks = calloc(n, sizeof *callbacks);
    int count = 0;
    pthread_mutex_lock(&lock);
    for (struct observer *o = observers; o && count < n; o = o->next)
        if (strcmp(o->key, k) == 0 && (*env)->IsSameObject(env, o->visibility, visibility))
            callbacks[count++] = (*env)->NewLocalRef(env, o->callback);
    pthread_mutex_unlock(&lock);
    free(k);

    for (int i = count - 1; i >= 0; i--) {
        if (!(*env)->ExceptionCheck(env)) {
            jclass cls = (*env)->GetObjectClass(env, callbacks[i]);
            jmethodID m = (*env)->GetMethodID(env, cls, "onChange", "(Ljava/lang/String;)V");
            if (m) (*env)->CallVoidMethod(env, callbacks[i], m, value);
            (*env)->DeleteLocalRef(env, cls);
        }
        (*env)->DeleteLocalRef(env, callbacks[i]);
    }
    free(callbacks);
}

/* Drops the observer named by uuid and stops watching its key (unobserveImpl). */
JNIEXPORT void FN(platform_CacheService_00024Observer, cancelImpl)(JNIEnv *env, jobject self,
                                                                  jstring uuid) {
    (void) self;
    if (uuid == NULL) return;
    char *id = dup_string(env, uuid);
    struct observer *gone = NULL;
    pthread_mutex_lock(&lock);
    for (struct observer **p = &observers; *p; p = &(*p)->next) {
        if (strcmp((*p)->uuid, id) == 0) {
            gone = *p;
            *p = gone->next;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    free(id);
    if (gone == NULL) return;

    jclass cls = cache_class(env);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "unobserveImpl",
                                            "(Ljava/lang/String;" VISIBILITY_SIG ")V");
    jstring key = (*env)->NewStringUTF(env, gone->key);
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, key, gone->visibility);
    (*env)->DeleteGlobalRef(env, gone->visibility);
    (*env)->DeleteGlobalRef(env, gone->callback);
    free(gone->key);
    free(gone);
}

/* Erases what the services hold: the files of the permanent and cache locations and the
 * SDK's private cache entries. The app's consent and API key stay. */
JNIEXPORT void FN(platform_ServiceManager, clear)(JNIEnv *env, jobject self) {
    (void) self;
    clear_location(env, 0);
    clear_location(env, 1);
    cache_clear(env);
}

/* ---- HTTP ------------------------------------------------------------------------- */

#define MAP_SIG "Ljava/util/Map;"
#define STR_SIG "Ljava/lang/String;"

static const char *const method_names[] = {
    "GET", "HEAD", "POST", "DELETE", "PUT", "CONNECT", "OPTIONS", "TRACE", "PATCH",
};
#define METHOD_COUNT ((int) (sizeof method_names / sizeof method_names[0]))

struct request { int method; };

static struct request *request_of(JNIEnv *env, jobject obj) {
    return (struct request *) (intptr_t) get_handle(env, obj);
}

static jobject new_hash_map(JNIEnv *env, jobject from) {
    jclass cls = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = from
        ? (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/util/Map;)V"), from)
        : (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->DeleteLocalRef(env, cls);
    return map;
}

/* Keeps the `url` field as host + path: a path holding a scheme is the whole URL, and a host
 * without one is taken as https. */
static void update_url(JNIEnv *env, jobject self) {
    char *host = dup_string(env, get_obj(env, self, "host", STR_SIG));
    char *path = dup_string(env, get_obj(env, self, "path", STR_SIG));
    char *url = NULL;
    if (path && strstr(path, "://")) {
        url = strdup(path);
    } else if (host) {
        const char *p = path ? path : "";
        size_t n = strlen(host);
        const char *sep = (*p && *p != '/' && (n == 0 || host[n - 1] != '/')) ? "/" : "";
        if (asprintf(&url, "%s%s%s%s", strstr(host, "://") ? "" : "https://", host, sep, p) < 0)
            url = NULL;
    }
    jstring s = url ? (*env)->NewStringUTF(env, url) : NULL;
    set_obj(env, self, "url", STR_SIG, s);
    free(host);
    free(path);
    free(url);
}

JNIEXPORT void FN(platform_HTTPRequest, create)(JNIEnv *env, jobject self) {
    set_handle(env, self, (jlong) (intptr_t) calloc(1, sizeof(struct request)));
    set_obj(env, self, "headers", MAP_SIG, new_hash_map(env, NULL));
}

JNIEXPORT void FN(platform_HTTPRequest, destroy)(JNIEnv *env, jobject self) {
    free(request_of(env, self));
    set_handle(env, self, 0);
}

JNIEXPORT jobject FN(platform_HTTPRequest, getHeaders)(JNIEnv *env, jobject self) {
    return get_obj(env, self, "headers", MAP_SIG);
}

JNIEXPORT jstring FN(platform_HTTPRequest, getData)(JNIEnv *env, jobject self) {
    return get_obj(env, self, "data", STR_SIG);
}

JNIEXPORT jstring FN(platform_HTTPRequest, getHost)(JNIEnv *env, jobject self) {
    return get_obj(env, self, "host", STR_SIG);
}

JNIEXPORT jstring FN(platform_HTTPRequest, getPath)(JNIEnv *env, jobject self) {
    return get_obj(env, self, "path", STR_SIG);
}

JNIEXPORT jstring FN(platform_HTTPRequest, getUrl)(JNIEnv *env, jobject self) {
    return get_obj(env, self, "url", STR_SIG);
}

JNIEXPORT jint FN(platform_HTTPRequest, getMethodNative)(JNIEnv *env, jobject self) {
    return request_of(env, self)->method;
}

JNIEXPORT jstring FN(platform_HTTPRequest, getMethodStr)(JNIEnv *env, jobject self) {
    int m = request_of(env, self)->method;
    return (*env)->NewStringUTF(env, method_names[m >= 0 && m < METHOD_COUNT ? m : 0]);
}

JNIEXPORT void FN(platform_HTTPRequest, setMethodNative)(JNIEnv *env, jobject self, jint method) {
    request_of(env, self)->method = method >= 0 && method < METHOD_COUNT ? method : 0;
}

JNIEXPORT void FN(platform_HTTPRequest, setData)(JNIEnv *env, jobject self, jstring value) {
    set_obj(env, self, "data", STR_SIG, value);
}

JNIEXPORT void FN(platform_HTTPRequest, setHost)(JNIEnv *env, jobject self, jstring value) {
    set_obj(env, self, "host", STR_SIG, value);
    update_url(env, self);
}

JNIEXPORT void FN(platform_HTTPRequest, setPath)(JNIEnv *env, jobject self, jstring value) {
    set_obj(env, self, "path", STR_SIG, value);
    update_url(env, self);
}

/* The headers are kept in a HashMap of the request's own. */
JNIEXPORT void FN(platform_HTTPRequest, setHeaders)(JNIEnv *env, jobject self, jobject value) {
    set_obj(env, self, "headers", MAP_SIG, new_hash_map(env, value));
}

JNIEXPORT void FN(platform_HTTPRequest, setHeader)(JNIEnv *env, jobject self, jstring key,
                                                   jstring value) {
    jobject map = get_obj(env, self, "headers", MAP_SIG);
    if (map == NULL) {
        map = new_hash_map(env, NULL);
        set_obj(env, self, "headers", MAP_SIG, map);
    }
    jclass cls = (*env)->FindClass(env, "java/util/Map");
    jmethodID put = (*env)->GetMethodID(env, cls, "put",
                                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jobject old = (*env)->CallObjectMethod(env, map, put, key, value);
    if (old) (*env)->DeleteLocalRef(env, old);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, map);
}

JNIEXPORT void FN(platform_HTTPResponse, create)(JNIEnv *env, jobject self) {
    (void) env; (void) self; /* the response's values live in its fields */
}

JNIEXPORT void FN(platform_HTTPResponse, destroy)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
}

JNIEXPORT jobject FN(platform_HTTPResponse, getHeaders)(JNIEnv *env, jobject self) {
    return get_obj(env, self, "headers", MAP_SIG);
}

JNIEXPORT jstring FN(platform_HTTPResponse, getData)(JNIEnv *env, jobject self) {
    return get_obj(env, self, "data", STR_SIG);
}

JNIEXPORT jobject FN(platform_HTTPResponse, getRequest)(JNIEnv *env, jobject self) {
    return get_obj(env, self, "request", "L" PKG "platform/HTTPRequest;");
}

JNIEXPORT jint FN(platform_HTTPResponse, getStatusCode)(JNIEnv *env, jobject self) {
    return (*env)->GetIntField(env, self, field(env, self, "statusCode", "I"));
}

JNIEXPORT jboolean FN(platform_HTTPResponse, ok)(JNIEnv *env, jobject self) {
    jint code = (*env)->GetIntField(env, self, field(env, self, "statusCode", "I"));
    return code >= 200 && code < 300;
}

JNIEXPORT void FN(platform_HTTPResponse, setData)(JNIEnv *env, jobject self, jstring value) {
    set_obj(env, self, "data", STR_SIG, value);
}

JNIEXPORT void FN(platform_HTTPResponse, setHeaders)(JNIEnv *env, jobject self, jobject value) {
    set_obj(env, self, "headers", MAP_SIG, value);
}

JNIEXPORT void FN(platform_HTTPResponse, setRequest)(JNIEnv *env, jobject self, jobject value) {
    set_obj(env, self, "request", "L" PKG "platform/HTTPRequest;", value);
}

JNIEXPORT void FN(platform_HTTPResponse, setStatusCode)(JNIEnv *env, jobject self, jint value) {
    (*env)->SetIntField(env, self, field(env, self, "statusCode", "I"), value);
}

/* ---- platform sensors: nothing is sensed here ------------------------------------- */

#define SENSOR(name)                                                                        \
    JNIEXPORT void FN(platform_sensors_##name, create)(JNIEnv *env, jobject self,           \
                                                       jobject engine, jobject context) {   \
        (void) env; (void) self; (void) engine; (void) context;                             \
    }                                                                                       \
    JNIEXPORT void FN(platform_sensors_##name, destroy)(JNIEnv *env, jobject self) {        \
        (void) env; (void) self;                                                            \
    }

SENSOR(Accelerometer)
SENSOR(Gyroscope)
SENSOR(Magnetometer)
SENSOR(Pressure)
SENSOR(Humidity)
SENSOR(AmbientLight)
