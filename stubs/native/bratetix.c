/*
 * Stand-in for the media SDK's native server library libBratetixMediaServer (not in this app):
 * the JNI methods BratetixMediaServer declares. It keeps the state the Java side sets and reads
 * (server handle, play state, current and seeked time, play list, media info) and serves no
 * media: no port is opened and no native event is posted. Built by build/bratetix-native.sh.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* The answer BratetixMediaServer itself gives when no server runs: the request is unsupported. */
#define INVOKE_UNSUPPORTED (-1010)

typedef struct {
    jobject ref;          /* global ref to the WeakReference of the Java object */
    jboolean lan_mode;
    jint port;
    jint play_state;
    jint current_time;
    jint seeked_time;
    jint play_at;         /* the last position set, by playback or by a seek */
    jlong storage_manager;
    char *play_list;
    char *media_info;
    const char *error;
} server_t;

static server_t *server_of(jlong handle) {
    return (server_t *) (intptr_t) handle;
}

/* Replaces *field with a copy of value (NULL for a null string). */
static void keep_string(JNIEnv *env, char **field, jstring value) {
    free(*field);
    *field = NULL;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        if (chars != NULL) {
            *field = strdup(chars);
            (*env)->ReleaseStringUTFChars(env, value, chars);
        }
    }
}

JNIEXPORT jlong JNICALL Java_com_bratetix_sdk_media_BratetixMediaServer_native_1serverStart(
        JNIEnv *env, jobject thiz, jobject ref, jboolean use_lan, jint port) {
    server_t *server = calloc(1, sizeof(server_t));
    if (server == NULL) {
        return 0;
    }
    server->ref = (*env)->NewGlobalRef(env, ref);
    server->lan_mode = use_lan;
    server->port = port;
    return (jlong) (intptr_t) server;
}

JNIEXPORT void JNICALL Java_com_bratetix_sdk_media_BratetixMediaServer_native_1serverStop(
        JNIEnv *env, jobject thiz, jlong handle) {
    server_t *server = server_of(handle);
    (*env)->DeleteGlobalRef(env, server->ref);
    free(server->play_list);
    free(server->media_info);
    free(server);
}

JNIEXPORT jint JNICALL Java_com_bratetix_sdk_media_BratetixMediaServer_native_1invoke(
        JNIEnv *env, jobject thiz, jlong handle, jobject request, jobject reply) {
    server_of(handle)->error = "invoke is not supported";
    return INVOKE_UNSUPPORTED;
}

JNIEXPORT jstring JNICALL Java_com_bratetix_sdk_media_BratetixMediaServer_native_1getVersion(
        JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "stand-in");
}

/* The last error, or null when nothing failed. */
JNIEXPORT jstring JNICALL Java_com_bratetix_sdk_media_BratetixMediaServer_native_1getErrorString(
        JNIEnv *env, jobject thiz, jlong handle) {
    const char *error = server_of(handle)->error;
    return (error != NULL) ? (*env)->NewStringUTF(env, error) : NULL;
}

JNIEXPORT jint JNICALL Java_com_bratetix_sdk_media_BratetixMediaServer_native_1getPlayAt(
        JNIEnv *env, jobject thiz, jlong handle) {
    return server_of(handle)->play_at;
}

JNIEXPORT void JNICALL Java_com_bratetix_sdk_media_BratetixMediaServer_native_1setPlayStatus(
        JNIEnv *env, jobject thiz, jlong handle, jint state) {
    server_of(handle)->play_state = state;
}

JNIEXPORT void JNICALL Java_com_bratetix_sdk_media_BratetixMediaServer_native_1setCurrentTime(
        JNIEnv *env, jobject thiz, jlong handle, jint time) {
    server_of(handle)->current_time = time;
    server_of(handle)->play_at = time;
}

JNIEXPORT void JNICALL Java_com_bratetix_sdk_media_BratetixMediaServer_native_1setSeekedTime(
        JNIEnv *env, jobject thiz, jlong handle, jint time) {
    server_of(handle)->seeked_time = time;
    server_of(handle)->play_at = time;
}

/* Keeps the play list key; 0 means loaded. */
JNIEXPORT jint JNICALL Java_com_bratetix_sdk_media_BratetixMediaServer_native_1loadPlayList(
        JNIEnv *env, jobject thiz, jlong handle, jstring key) {
    keep_string(env, &server_of(handle)->play_list, key);
    return 0;
}

JNIEXPORT void JNICALL Java_com_bratetix_sdk_media_BratetixMediaServer_native_1setStorageManager(
        JNIEnv *env, jobject thiz, jlong handle, jobject context, jlong manager) {
    server_of(handle)->storage_manager = manager;
}

JNIEXPORT void JNICALL Java_com_bratetix_sdk_media_BratetixMediaServer_native_1setMediaInfo(
        JNIEnv *env, jobject thiz, jlong handle, jstring media_info) {
    keep_string(env, &server_of(handle)->media_info, media_info);
}
