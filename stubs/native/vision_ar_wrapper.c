/*
 * Stand-in for the maker's libvision-ar-wrapper.so, the AR layer, which can't be had here.
 * Plain: it draws nothing. It keeps what it is given and sends the route it is given back to the
 * listener, as ../../../shared/PROJECT.md ("The native stand-ins") describes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    jobject listener;
    jlong visionManager;
    double laneLength, fenceDistance;
    void *view;
} ArManager;

typedef struct {
    int hasSurface, paused, fenceVisible, laneVisible;
    int laneColor, fenceColor;
    float quality, laneWidth, fenceWidth;
} ArView;

static void *getPeer(JNIEnv *env, jobject obj) {
    return (void *) (intptr_t) (*env)->GetLongField(env, obj,
        (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "peer", "J"));
}

static void setPeer(JNIEnv *env, jobject obj, void *value) {
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "peer", "J"),
        (jlong) (intptr_t) value);
}

/* NativeArManager */

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_core_NativeArManager_initialize(JNIEnv *env, jobject obj) {
    setPeer(env, obj, calloc(1, sizeof(ArManager)));
}

static void destroy(JNIEnv *env, jobject obj) {
    ArManager *manager = getPeer(env, obj);
    if (manager == NULL) return;
    if (manager->listener != NULL) (*env)->DeleteGlobalRef(env, manager->listener);
    free(manager);
    setPeer(env, obj, NULL);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_core_NativeArManager_finalize(JNIEnv *env, jobject obj) {
    destroy(env, obj);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_core_NativeArManager_destroy(JNIEnv *env, jobject obj) {
    destroy(env, obj);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_core_NativeArManager_create(
    JNIEnv *env, jobject obj, jlong visionManager, jobject listener, jstring resourcesPath) {
    ArManager *manager = getPeer(env, obj);
    if (manager->listener != NULL) (*env)->DeleteGlobalRef(env, manager->listener);
    manager->listener = (*env)->NewGlobalRef(env, listener);
    manager->visionManager = visionManager;
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_core_NativeArManager_attachView(
    JNIEnv *env, jobject obj, jobject view) {
    ArManager *manager = getPeer(env, obj);
    ArView *arView = getPeer(env, view);
    manager->view = arView;
    arView->paused = 0;
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_core_NativeArManager_setLaneLength(
    JNIEnv *env, jobject obj, jdouble length) {
    ((ArManager *) getPeer(env, obj))->laneLength = length;
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_core_NativeArManager_setFenceVisibilityDistance(
    JNIEnv *env, jobject obj, jdouble distance) {
    ((ArManager *) getPeer(env, obj))->fenceDistance = distance;
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_core_NativeArManager_setRoute(JNIEnv *env, jobject obj, jobject route) {
    ArManager *manager = getPeer(env, obj);
    if (route == NULL || manager->listener == NULL) return;
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, manager->listener), "onRouteUpdated",
        "(Lcom/mapbox/vision/ar/core/models/Route;)V");
    (*env)->CallVoidMethod(env, manager->listener, method, route);
}

/* VisionArView */

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_view_gl_VisionArView_initialize(JNIEnv *env, jobject obj) {
    ArView *view = calloc(1, sizeof(ArView));
    view->fenceVisible = 1;
    view->laneVisible = 1;
    setPeer(env, obj, view);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_view_gl_VisionArView_finalize(JNIEnv *env, jobject obj) {
    free(getPeer(env, obj));
    setPeer(env, obj, NULL);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_view_gl_VisionArView_setSurface(
    JNIEnv *env, jobject obj, jobject surface) {
    ((ArView *) getPeer(env, obj))->hasSurface = surface != NULL;
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_view_gl_VisionArView_onPauseNative(JNIEnv *env, jobject obj) {
    ((ArView *) getPeer(env, obj))->paused = 1;
}

/* Reads a visual params object's colour and width. */
static void readParams(JNIEnv *env, jobject params, int *color, float *width) {
    jclass cls = (*env)->GetObjectClass(env, params);
    *color = (*env)->CallIntMethod(env, params, (*env)->GetMethodID(env, cls, "getColor", "()I"));
    *width = (*env)->CallFloatMethod(env, params, (*env)->GetMethodID(env, cls, "getWidth", "()F"));
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_view_gl_VisionArView_setLaneVisualParamsNative(
    JNIEnv *env, jobject obj, jobject params) {
    ArView *view = getPeer(env, obj);
    readParams(env, params, &view->laneColor, &view->laneWidth);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_view_gl_VisionArView_setFenceVisualParamsNative(
    JNIEnv *env, jobject obj, jobject params) {
    ArView *view = getPeer(env, obj);
    readParams(env, params, &view->fenceColor, &view->fenceWidth);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_view_gl_VisionArView_setArQualityNative(
    JNIEnv *env, jobject obj, jfloat quality) {
    ((ArView *) getPeer(env, obj))->quality = quality;
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_view_gl_VisionArView_setFenceVisibleNative(
    JNIEnv *env, jobject obj, jboolean visible) {
    ((ArView *) getPeer(env, obj))->fenceVisible = visible;
}

JNIEXPORT jboolean JNICALL Java_com_mapbox_vision_ar_view_gl_VisionArView_isFenceVisibleNative(JNIEnv *env, jobject obj) {
    return (jboolean) ((ArView *) getPeer(env, obj))->fenceVisible;
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_ar_view_gl_VisionArView_setLaneVisibleNative(
    JNIEnv *env, jobject obj, jboolean visible) {
    ((ArView *) getPeer(env, obj))->laneVisible = visible;
}

JNIEXPORT jboolean JNICALL Java_com_mapbox_vision_ar_view_gl_VisionArView_isLaneVisibleNative(JNIEnv *env, jobject obj) {
    return (jboolean) ((ArView *) getPeer(env, obj))->laneVisible;
}
