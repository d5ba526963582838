/*
 * Stand-in for the maker's libvision-sdk-wrapper.so, the vision core, which can't be had here.
 * Plain: it draws nothing and runs no model. It keeps what it is given, works out the camera
 * from the frames and camera parameters, sends the core's events to the listener and calls the
 * platform services back, as ../../../shared/PROJECT.md ("The native stand-ins") describes.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define TAG "vision-sdk-wrapper"
#define PKG "com/mapbox/vision/mobile/core/"
#define EARTH_RADIUS 6378137.0
#define DEG (180.0 / M_PI)

typedef struct Core Core;

/* A platform object's state: the core it serves, if any. */
typedef struct {
    Core *core;
} Peer;

struct Core {
    pthread_mutex_t lock;
    jobject listener, mediaInterface, httpClient, videoPlayer;
    int started, paramsKnown;
    int width, height;
    float focalX, focalY, cameraHeight, maxFps;
    double latitude, longitude, bearing;
    float roll, pitch, yaw;
    double initTime, startTime, lastProcessed;
    long frames, processed;
};

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void *getPeer(JNIEnv *env, jobject obj, const char *field) {
    return (void *) (intptr_t) (*env)->GetLongField(env, obj,
        (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "J"));
}

static void setPeer(JNIEnv *env, jobject obj, const char *field, void *value) {
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "J"),
        (jlong) (intptr_t) value);
}

static jobject newObject(JNIEnv *env, const char *className, const char *signature, ...) {
    jclass cls = (*env)->FindClass(env, className);
    va_list args;
    va_start(args, signature);
    jobject result = (*env)->NewObjectV(env, cls, (*env)->GetMethodID(env, cls, "<init>", signature), args);
    va_end(args);
    return result;
}

/* Calls a void method of obj; an exception it throws is logged and cleared. */
static void callVoid(JNIEnv *env, jobject obj, const char *name, const char *signature, ...) {
    if (obj == NULL) return;
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, signature);
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, obj, method, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static float callFloat(JNIEnv *env, jobject obj, const char *name) {
    if (obj == NULL) return 0;
    return (*env)->CallFloatMethod(env, obj,
        (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()F"));
}

/* One line through android.util.Log. */
static void logLine(JNIEnv *env, const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    (*env)->CallStaticIntMethod(env, log,
        (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
        (*env)->NewStringUTF(env, TAG), (*env)->NewStringUTF(env, line));
}

static jobject globalRef(JNIEnv *env, jobject obj) {
    return obj == NULL ? NULL : (*env)->NewGlobalRef(env, obj);
}

static Core *coreOf(JNIEnv *env, jobject manager) {
    return getPeer(env, manager, "peer");
}

static Core *createCore(JNIEnv *env, jobject manager, jobject httpClient, jobject mediaInterface,
                        jobject videoPlayer) {
    Core *core = calloc(1, sizeof(Core));
    pthread_mutex_init(&core->lock, NULL);
    core->httpClient = globalRef(env, httpClient);
    core->mediaInterface = globalRef(env, mediaInterface);
    core->videoPlayer = globalRef(env, videoPlayer);
    core->cameraHeight = 1.3f;
    core->initTime = now();
    setPeer(env, manager, "peer", core);
    setPeer(env, manager, "visionManager", core);
    return core;
}

/* Ends a platform object's peer, so that its callbacks stop, and frees its state. */
static void endPlatform(JNIEnv *env, jobject obj) {
    if (obj == NULL) return;
    Peer *peer = getPeer(env, obj, "peer");
    callVoid(env, obj, "resetPeer", "()V");
    free(peer);
    (*env)->DeleteGlobalRef(env, obj);
}

static void destroyCore(JNIEnv *env, jobject manager) {
    Core *core = coreOf(env, manager);
    if (core == NULL) return;
    setPeer(env, manager, "peer", NULL);
    setPeer(env, manager, "visionManager", NULL);
    endPlatform(env, core->httpClient);
    endPlatform(env, core->mediaInterface);
    endPlatform(env, core->videoPlayer);
    if (core->listener != NULL) (*env)->DeleteGlobalRef(env, core->listener);
    pthread_mutex_destroy(&core->lock);
    free(core);
}

/* Counts a frame; while started, processes it at most at the set rate. */
static void onFrame(JNIEnv *env, Core *core, int width, int height) {
    if (core == NULL) return;
    pthread_mutex_lock(&core->lock);
    core->frames++;
    double t = now();
    int process = core->started && core->listener != NULL &&
        (core->maxFps <= 0 || core->processed == 0 || t - core->lastProcessed >= 1.0 / core->maxFps);
    jobject listener = process ? (*env)->NewLocalRef(env, core->listener) : NULL;
    if (process) {
        core->processed++;
        core->lastProcessed = t;
    }
    float fov = core->paramsKnown ? (float) (2 * atan(width / (2.0 * core->focalX)) * DEG) : 0;
    jobject camera = process ? newObject(env, PKG "models/Camera", "(IIFFFFFFZF)V", width, height, fov,
        height > 0 ? (float) width / height : 0.f, core->roll, core->pitch, core->yaw, core->cameraHeight,
        (jboolean) core->paramsKnown, core->paramsKnown ? 1.f : 0.f) : NULL;
    pthread_mutex_unlock(&core->lock);
    if (process) callVoid(env, listener, "onCameraUpdated", "(L" PKG "models/Camera;)V", camera);
}

static void start(JNIEnv *env, Core *core, jobject listener) {
    pthread_mutex_lock(&core->lock);
    if (core->listener != NULL) (*env)->DeleteGlobalRef(env, core->listener);
    core->listener = globalRef(env, listener);
    core->started = 1;
    core->processed = 0;
    core->startTime = now();
    pthread_mutex_unlock(&core->lock);
}

static void stop(JNIEnv *env, Core *core) {
    pthread_mutex_lock(&core->lock);
    core->started = 0;
    pthread_mutex_unlock(&core->lock);
}

static double coordinate(JNIEnv *env, jobject obj, const char *getter, const char *signature) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), getter, signature);
    return signature[2] == 'I' ? (*env)->CallIntMethod(env, obj, method) : (*env)->CallDoubleMethod(env, obj, method);
}

/* A level pinhole camera at the camera height; world x ahead, y left, z up. */
static jobject worldToPixel(JNIEnv *env, Core *core, jobject world) {
    double x = coordinate(env, world, "getX", "()D"), y = coordinate(env, world, "getY", "()D");
    double z = coordinate(env, world, "getZ", "()D");
    if (x <= 0) x = 1e-6;
    double u = core->width / 2.0 - core->focalX * y / x;
    double v = core->height / 2.0 + core->focalY * (core->cameraHeight - z) / x;
    return newObject(env, PKG "models/frame/PixelCoordinate", "(II)V", (jint) lround(u), (jint) lround(v));
}

/* The ground point seen at the pixel; a pixel at or above the horizon gives the origin. */
static jobject pixelToWorld(JNIEnv *env, Core *core, jobject pixel) {
    double u = coordinate(env, pixel, "getX", "()I"), v = coordinate(env, pixel, "getY", "()I");
    double below = v - core->height / 2.0, x = 0, y = 0;
    if (below > 0 && core->focalX > 0) {
        x = core->focalY * core->cameraHeight / below;
        y = -(u - core->width / 2.0) * x / core->focalX;
    }
    return newObject(env, PKG "models/world/WorldCoordinate", "(DDD)V", x, y, 0.0);
}

/* A local flat-earth frame at the last location, x along its bearing. */
static jobject geoToWorld(JNIEnv *env, Core *core, jobject geo) {
    double north = (coordinate(env, geo, "getLatitude", "()D") - core->latitude) / DEG * EARTH_RADIUS;
    double east = (coordinate(env, geo, "getLongitude", "()D") - core->longitude) / DEG * EARTH_RADIUS
        * cos(core->latitude / DEG);
    double b = core->bearing / DEG;
    return newObject(env, PKG "models/world/WorldCoordinate", "(DDD)V",
        north * cos(b) + east * sin(b), north * sin(b) - east * cos(b), 0.0);
}

static jobject worldToGeo(JNIEnv *env, Core *core, jobject world) {
    double x = coordinate(env, world, "getX", "()D"), y = coordinate(env, world, "getY", "()D");
    double b = core->bearing / DEG;
    double north = x * cos(b) + y * sin(b), east = x * sin(b) - y * cos(b);
    return newObject(env, PKG "models/position/GeoCoordinate", "(DD)V",
        core->latitude + north / EARTH_RADIUS * DEG,
        core->longitude + east / (EARTH_RADIUS * cos(core->latitude / DEG)) * DEG);
}

static jobject frameStatistics(JNIEnv *env, Core *core) {
    double elapsed = now() - core->startTime;
    float fps = core->processed > 0 && elapsed > 0 ? (float) (core->processed / elapsed) : 0.f;
    return newObject(env, PKG "models/FrameStatistics", "(FF)V", fps, fps);
}

/* VisionView: keeps its surface, pause, mode and the manager it shows. */

typedef struct {
    int hasSurface, paused, mode;
    Core *manager;
} View;

static void attachView(JNIEnv *env, Core *core, jobject obj) {
    View *view = getPeer(env, obj, "peer");
    view->manager = core;
    view->paused = 0;
    logLine(env, "VisionView %p attached to vision manager %p", view, core);
}

/* What both managers have: NativeVisionManager and NativeVisionReplayManager. */
#define MANAGER_COMMON(CLS) \
JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_##CLS##_finalize(JNIEnv *env, jobject obj) { \
    destroyCore(env, obj); } \
JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_##CLS##_destroy(JNIEnv *env, jobject obj) { \
    destroyCore(env, obj); } \
JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_##CLS##_setFixedFps(JNIEnv *env, jobject obj, jfloat fps) { \
    coreOf(env, obj)->maxFps = fps; } \
JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_##CLS##_setDynamicFps(JNIEnv *env, jobject obj, jfloat min, jfloat max) { \
    coreOf(env, obj)->maxFps = max; } \
JNIEXPORT jobject JNICALL Java_com_mapbox_vision_mobile_core_##CLS##_worldToPixel(JNIEnv *env, jobject obj, jobject c) { \
    return worldToPixel(env, coreOf(env, obj), c); } \
JNIEXPORT jobject JNICALL Java_com_mapbox_vision_mobile_core_##CLS##_pixelToWorld(JNIEnv *env, jobject obj, jobject c) { \
    return pixelToWorld(env, coreOf(env, obj), c); } \
JNIEXPORT jobject JNICALL Java_com_mapbox_vision_mobile_core_##CLS##_geoToWorld(JNIEnv *env, jobject obj, jobject c) { \
    return geoToWorld(env, coreOf(env, obj), c); } \
JNIEXPORT jobject JNICALL Java_com_mapbox_vision_mobile_core_##CLS##_worldToGeo(JNIEnv *env, jobject obj, jobject c) { \
    return worldToGeo(env, coreOf(env, obj), c); } \
JNIEXPORT jfloat JNICALL Java_com_mapbox_vision_mobile_core_##CLS##_getCoreTimeSeconds(JNIEnv *env, jobject obj) { \
    return (jfloat) (now() - coreOf(env, obj)->initTime); } \
JNIEXPORT jobject JNICALL Java_com_mapbox_vision_mobile_core_##CLS##_getFrameStatistics(JNIEnv *env, jobject obj) { \
    return frameStatistics(env, coreOf(env, obj)); } \
JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_##CLS##_attachView(JNIEnv *env, jobject obj, jobject view) { \
    attachView(env, coreOf(env, obj), view); } \
JNIEXPORT jlong JNICALL Java_com_mapbox_vision_mobile_core_##CLS##_getModulePtr(JNIEnv *env, jobject obj) { \
    return (jlong) (intptr_t) coreOf(env, obj); }

MANAGER_COMMON(NativeVisionManager)
MANAGER_COMMON(NativeVisionReplayManager)

/* NativeVisionManager */

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_NativeVisionManager_initialize(
    JNIEnv *env, jobject obj, jstring name, jobject httpClient, jobject telemetry, jobject mediaInterface,
    jobject storage, jobject tokens, jobject assets, jobject performance, jobject fileSystem,
    jstring cachePath, jstring resourcesPath) {
    createCore(env, obj, httpClient, mediaInterface, NULL);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_NativeVisionManager_setCameraParameters(
    JNIEnv *env, jobject obj, jint width, jint height, jfloat focalX, jfloat focalY) {
    Core *core = coreOf(env, obj);
    pthread_mutex_lock(&core->lock);
    core->width = width;
    core->height = height;
    core->focalX = focalX;
    core->focalY = focalY;
    core->paramsKnown = focalX > 0 && focalY > 0;
    pthread_mutex_unlock(&core->lock);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_NativeVisionManager_setCameraHeight(
    JNIEnv *env, jobject obj, jfloat height) {
    coreOf(env, obj)->cameraHeight = height;
}

JNIEXPORT void JNICALL
Java_com_mapbox_vision_mobile_core_NativeVisionManager_setFrame__Ljava_nio_ByteBuffer_2Lcom_mapbox_vision_mobile_core_models_frame_ImageFormat_2II(
    JNIEnv *env, jobject obj, jobject buffer, jobject format, jint width, jint height) {
    onFrame(env, coreOf(env, obj), width, height);
}

JNIEXPORT void JNICALL
Java_com_mapbox_vision_mobile_core_NativeVisionManager_setFrame___3BLcom_mapbox_vision_mobile_core_models_frame_ImageFormat_2II(
    JNIEnv *env, jobject obj, jbyteArray bytes, jobject format, jint width, jint height) {
    onFrame(env, coreOf(env, obj), width, height);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_NativeVisionManager_setLocation(
    JNIEnv *env, jobject obj, jdouble latitude, jdouble longitude, jfloat speed, jfloat altitude,
    jfloat horizontalAccuracy, jfloat verticalAccuracy, jfloat bearing, jlong timestamp) {
    Core *core = coreOf(env, obj);
    pthread_mutex_lock(&core->lock);
    core->latitude = latitude;
    core->longitude = longitude;
    core->bearing = bearing;
    jobject listener = core->started ? (*env)->NewLocalRef(env, core->listener) : NULL;
    pthread_mutex_unlock(&core->lock);
    if (listener == NULL) return;
    jobject geo = newObject(env, PKG "models/position/GeoCoordinate", "(DD)V", latitude, longitude);
    jobject location = newObject(env, PKG "models/position/GeoLocation",
        "(L" PKG "models/position/GeoCoordinate;D)V", geo, (jdouble) bearing);
    jobject state = newObject(env, PKG "models/position/VehicleState",
        "(L" PKG "models/position/GeoLocation;F)V", location, speed);
    callVoid(env, listener, "onVehicleStateUpdated", "(L" PKG "models/position/VehicleState;)V", state);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_NativeVisionManager_setHeading(
    JNIEnv *env, jobject obj, jfloat trueHeading, jfloat geomagneticHeading, jfloatArray raw, jlong timestamp) {
    coreOf(env, obj)->yaw = trueHeading;
}

/* orientations are SensorManager's azimuth, pitch and roll in radians. */
JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_NativeVisionManager_setMotion(
    JNIEnv *env, jobject obj, jfloatArray rotations, jfloatArray orientations, jint screenOrientation,
    jfloatArray gravity, jfloatArray acceleration, jfloat heading) {
    Core *core = coreOf(env, obj);
    if ((*env)->GetArrayLength(env, orientations) < 3) return;
    jfloat angles[3];
    (*env)->GetFloatArrayRegion(env, orientations, 0, 3, angles);
    pthread_mutex_lock(&core->lock);
    core->yaw = (float) (angles[0] * DEG);
    core->pitch = (float) (angles[1] * DEG);
    core->roll = (float) (angles[2] * DEG);
    pthread_mutex_unlock(&core->lock);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_NativeVisionManager_startRecording(
    JNIEnv *env, jobject obj, jstring dir) {
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    char file[4096];
    snprintf(file, sizeof file, "%s/video.mp4", path);
    /* Makes each missing folder of the path. */
    for (char *p = file + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(file, 0755);
            *p = '/';
        }
    }
    (*env)->ReleaseStringUTFChars(env, dir, path);
    callVoid(env, coreOf(env, obj)->mediaInterface, "startVideoRecording", "(Ljava/lang/String;)V",
        (*env)->NewStringUTF(env, file));
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_NativeVisionManager_stopRecording(
    JNIEnv *env, jobject obj) {
    callVoid(env, coreOf(env, obj)->mediaInterface, "stopVideoRecording", "()V");
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_NativeVisionManager_start(
    JNIEnv *env, jobject obj, jobject listener) {
    start(env, coreOf(env, obj), listener);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_NativeVisionManager_stop(JNIEnv *env, jobject obj) {
    stop(env, coreOf(env, obj));
}

/* NativeVisionReplayManager: frames come through the VideoPlayer. */

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_NativeVisionReplayManager_initialize(
    JNIEnv *env, jobject obj, jstring name, jobject httpClient, jobject storage, jobject tokens, jobject assets,
    jobject videoPlayer, jstring path, jstring cachePath, jstring resourcesPath) {
    Core *core = createCore(env, obj, httpClient, NULL, videoPlayer);
    Peer *player = getPeer(env, videoPlayer, "peer");
    if (player != NULL) player->core = core;
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_NativeVisionReplayManager_start(
    JNIEnv *env, jobject obj, jobject listener) {
    Core *core = coreOf(env, obj);
    start(env, core, listener);
    callVoid(env, core->videoPlayer, "start", "()V");
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_NativeVisionReplayManager_stop(JNIEnv *env, jobject obj) {
    Core *core = coreOf(env, obj);
    stop(env, core);
    callVoid(env, core->videoPlayer, "stop", "()V");
}

JNIEXPORT jfloat JNICALL Java_com_mapbox_vision_mobile_core_NativeVisionReplayManager_getProgress(
    JNIEnv *env, jobject obj) {
    return callFloat(env, coreOf(env, obj)->videoPlayer, "getProgress");
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_NativeVisionReplayManager_setProgress(
    JNIEnv *env, jobject obj, jfloat seconds) {
    callVoid(env, coreOf(env, obj)->videoPlayer, "setProgress", "(F)V", seconds);
}

JNIEXPORT jfloat JNICALL Java_com_mapbox_vision_mobile_core_NativeVisionReplayManager_getDuration(
    JNIEnv *env, jobject obj) {
    return callFloat(env, coreOf(env, obj)->videoPlayer, "getDuration");
}

/* Platform objects: HttpClient, MediaInterface and VideoPlayer each get a small state. */

#define PLATFORM_PEER(CLS) \
JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_platform_##CLS##_initialize(JNIEnv *env, jobject obj) { \
    setPeer(env, obj, "peer", calloc(1, sizeof(Peer))); } \
JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_platform_##CLS##_finalize(JNIEnv *env, jobject obj) { \
    free(getPeer(env, obj, "peer")); \
    setPeer(env, obj, "peer", NULL); }

PLATFORM_PEER(HttpClient)
PLATFORM_PEER(MediaInterface)
PLATFORM_PEER(VideoPlayer)

static void logString(JNIEnv *env, const char *format, jlong id, jstring url, jint code, jstring text) {
    const char *u = (*env)->GetStringUTFChars(env, url, NULL), *t = (*env)->GetStringUTFChars(env, text, NULL);
    logLine(env, format, (long) id, u, (int) code, t);
    (*env)->ReleaseStringUTFChars(env, url, u);
    (*env)->ReleaseStringUTFChars(env, text, t);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_platform_HttpClient_onHttpSuccess(
    JNIEnv *env, jobject obj, jlong id, jstring url, jint code, jstring body) {
    logString(env, "onHttpSuccess id=%ld url=%s code=%d body=%s", id, url, code, body);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_platform_HttpClient_onHttpFailure(
    JNIEnv *env, jobject obj, jlong id, jstring url, jint code, jstring message) {
    logString(env, "onHttpFailure id=%ld url=%s code=%d message=%s", id, url, code, message);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_platform_MediaInterface_onClipsReady(
    JNIEnv *env, jobject obj, jstring path, jboolean isSuccess) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    logLine(env, "onClipsReady path=%s success=%s", p, isSuccess ? "true" : "false");
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_platform_VideoPlayer_setFrame(
    JNIEnv *env, jobject obj, jbyteArray bytes, jobject format, jint width, jint height, jfloat seconds) {
    Peer *peer = getPeer(env, obj, "peer");
    if (peer != NULL) onFrame(env, peer->core, width, height);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_platform_VideoPlayer_setFrameDirect(
    JNIEnv *env, jobject obj, jobject buffer, jobject format, jint width, jint height, jfloat seconds) {
    Peer *peer = getPeer(env, obj, "peer");
    if (peer != NULL) onFrame(env, peer->core, width, height);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_view_VisionView_initialize(JNIEnv *env, jobject obj) {
    setPeer(env, obj, "peer", calloc(1, sizeof(View)));
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_view_VisionView_finalize(JNIEnv *env, jobject obj) {
    View *view = getPeer(env, obj, "peer");
    if (view != NULL) logLine(env, "Freed VisionView %p", view);
    free(view);
    setPeer(env, obj, "peer", NULL);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_view_VisionView_setSurface(JNIEnv *env, jobject obj, jobject surface) {
    View *view = getPeer(env, obj, "peer");
    view->hasSurface = surface != NULL;
    logLine(env, "VisionView %p surface=%s", view, surface != NULL ? "set" : "none");
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_view_VisionView_onPauseNative(JNIEnv *env, jobject obj) {
    View *view = getPeer(env, obj, "peer");
    view->paused = 1;
    logLine(env, "VisionView %p paused", view);
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_view_VisionView_onVisualizationModeChanged(
    JNIEnv *env, jobject obj, jint mode) {
    View *view = getPeer(env, obj, "peer");
    view->mode = mode;
    logLine(env, "VisionView %p mode=%d", view, (int) mode);
}

/* Image: the stand-in makes no images, so there are no pixels to copy. */

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_models_frame_Image_initialize(JNIEnv *env, jobject obj) {}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_models_frame_Image_finalize(JNIEnv *env, jobject obj) {}

JNIEXPORT jboolean JNICALL Java_com_mapbox_vision_mobile_core_models_frame_Image_copyPixels___3B(
    JNIEnv *env, jobject obj, jbyteArray bytes) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_mapbox_vision_mobile_core_models_frame_Image_copyPixels__Ljava_nio_ByteBuffer_2(
    JNIEnv *env, jobject obj, jobject buffer) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_models_frame_Image_lockPixels(JNIEnv *env, jobject obj) {}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_models_frame_Image_unlockPixels(JNIEnv *env, jobject obj) {}

/* BezierCubic3D */

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_models_BezierCubic3D_initialize(JNIEnv *env, jobject obj) {}

JNIEXPORT void JNICALL Java_com_mapbox_vision_mobile_core_models_BezierCubic3D_finalize(JNIEnv *env, jobject obj) {}

/* The length of the curve through p1..p4, summed over short chords. */
JNIEXPORT jfloat JNICALL Java_com_mapbox_vision_mobile_core_models_BezierCubic3D_getLength(JNIEnv *env, jobject obj) {
    double p[4][3];
    jclass cls = (*env)->GetObjectClass(env, obj);
    for (int i = 0; i < 4; i++) {
        char getter[8];
        snprintf(getter, sizeof getter, "getP%d", i + 1);
        jobject point = (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, cls, getter,
            "()L" PKG "models/world/WorldCoordinate;"));
        p[i][0] = coordinate(env, point, "getX", "()D");
        p[i][1] = coordinate(env, point, "getY", "()D");
        p[i][2] = coordinate(env, point, "getZ", "()D");
    }
    double length = 0, previous[3] = {p[0][0], p[0][1], p[0][2]};
    for (int step = 1; step <= 1000; step++) {
        double t = step / 1000.0, s = 1 - t, point[3], d = 0;
        for (int k = 0; k < 3; k++) {
            point[k] = s * s * s * p[0][k] + 3 * s * s * t * p[1][k] + 3 * s * t * t * p[2][k] + t * t * t * p[3][k];
            d += (point[k] - previous[k]) * (point[k] - previous[k]);
            previous[k] = point[k];
        }
        length += sqrt(d);
    }
    return (jfloat) length;
}
