/*
 * Stand-in for the app's native library "native-lib" (JNI methods of
 * com.dalnolin.postcard.application.Keys). The real library returns values that are not part of
 * this tree; this one returns only local settings that point at the stand-ins:
 *  - getStorage(): the Java system property postcard.storage, default "http://127.0.0.1:8088/fs/";
 *  - getFSURL(repo): that base plus the repo's folder and "/" (FS_MAIN is the base itself);
 *  - the keys: plain local placeholders. getInAppPublicKey() is no key at all, so the app's purchase
 *    check stays in force: no purchase verifies here.
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>

#define STORAGE_PROPERTY "postcard.storage"
#define STORAGE_DEFAULT "http://127.0.0.1:8088/fs/"

#define LOCAL_INAPP_PUBLIC_KEY "local-inapp-public-key"

static jstring str(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

/* System.getProperty(STORAGE_PROPERTY, STORAGE_DEFAULT) */
static jstring storage(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) return NULL;
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (getProperty == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            str(env, STORAGE_PROPERTY), str(env, STORAGE_DEFAULT));
}

static const char *folder(const char *repo) {
    static const char *map[][2] = {
        {"FS_MAIN", ""},
        {"FS_PROFILE", "profile"},
        {"FS_PROFILE_COVER", "profile_cover"},
        {"FS_PROFILE_VOICE", "profile_voice"},
        {"FS_IMG", "img"},
        {"FS_TUTORIAL", "tutorial"},
        {"FS_FEED", "feed"},
        {"FS_TALK", "talk"},
    };
    for (size_t i = 0; i < sizeof(map) / sizeof(map[0]); i++) {
        if (strcmp(repo, map[i][0]) == 0) return map[i][1];
    }
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_dalnolin_postcard_application_Keys_getStorage(JNIEnv *env, jclass cls) {
    return storage(env);
}

/* An unknown repo gives the base alone, like FS_MAIN. */
JNIEXPORT jstring JNICALL
Java_com_dalnolin_postcard_application_Keys_getFSURL(JNIEnv *env, jclass cls, jstring repo) {
    jstring base = storage(env);
    if (base == NULL || repo == NULL) return base;

    const char *r = (*env)->GetStringUTFChars(env, repo, NULL);
    const char *f = r == NULL ? NULL : folder(r);
    if (r != NULL) (*env)->ReleaseStringUTFChars(env, repo, r);
    if (f == NULL || f[0] == '\0') return base;

    const char *b = (*env)->GetStringUTFChars(env, base, NULL);
    if (b == NULL) return base;
    char url[2048];
    snprintf(url, sizeof(url), "%s%s/", b, f);
    (*env)->ReleaseStringUTFChars(env, base, b);
    return str(env, url);
}

JNIEXPORT jstring JNICALL
Java_com_dalnolin_postcard_application_Keys_getInAppPublicKey(JNIEnv *env, jclass cls) {
    return str(env, LOCAL_INAPP_PUBLIC_KEY);
}

JNIEXPORT jstring JNICALL
Java_com_dalnolin_postcard_application_Keys_getPublicKey(JNIEnv *env, jclass cls) {
    return str(env, "local-public-key");
}

JNIEXPORT jstring JNICALL
Java_com_dalnolin_postcard_application_Keys_getAdMobKey(JNIEnv *env, jclass cls) {
    return str(env, "local-admob-app");
}

JNIEXPORT jstring JNICALL
Java_com_dalnolin_postcard_application_Keys_getAdMobMovieCallKey(JNIEnv *env, jclass cls) {
    return str(env, "local-admob-movie-call");
}

JNIEXPORT jstring JNICALL
Java_com_dalnolin_postcard_application_Keys_getAdMobMovieItemKey(JNIEnv *env, jclass cls) {
    return str(env, "local-admob-movie-item");
}

JNIEXPORT jstring JNICALL
Java_com_dalnolin_postcard_application_Keys_getTabjoyKey(JNIEnv *env, jclass cls) {
    return str(env, "local-tapjoy-key");
}

/* OAuth consumer secret and key (OkHttpOAuthConsumer(getNa(), getNs())). */
JNIEXPORT jstring JNICALL
Java_com_dalnolin_postcard_application_Keys_getNs(JNIEnv *env, jclass cls) {
    return str(env, "local-consumer-secret");
}

JNIEXPORT jstring JNICALL
Java_com_dalnolin_postcard_application_Keys_getNa(JNIEnv *env, jclass cls) {
    return str(env, "local-consumer-key");
}
