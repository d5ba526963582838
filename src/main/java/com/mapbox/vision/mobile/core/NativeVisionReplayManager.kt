/*
 * Wraps the same native library for replaying a recorded session instead of a live camera.
 * Construction hands a VideoPlayer and a path, along with the application's package name, assets,
 * cache directory and resource path, to native initialize. It has no frame, sensor, location or
 * recording inputs and takes fewer platform services than NativeVisionManager. It adds
 * getProgress, setProgress and getDuration for moving through the replay.
 */
package com.mapbox.vision.mobile.core

import android.app.Application
import android.content.res.AssetManager

import com.mapbox.vision.mobile.core.interfaces.VisionEventsListener
import com.mapbox.vision.mobile.core.models.FrameStatistics
import com.mapbox.vision.mobile.core.models.frame.PixelCoordinate
import com.mapbox.vision.mobile.core.models.position.GeoCoordinate
import com.mapbox.vision.mobile.core.models.world.WorldCoordinate
import com.mapbox.vision.mobile.core.platform.HttpClient
import com.mapbox.vision.mobile.core.platform.KeyValueStorage
import com.mapbox.vision.mobile.core.platform.TokensProvider
import com.mapbox.vision.mobile.core.platform.VideoPlayer
import com.mapbox.vision.utils.VreUtils
import com.mapbox.vision.view.VisionView

/**
 * Constructor parameters are not kept as properties; they reach native code only through
 * initialize in init.
 */
internal class NativeVisionReplayManager(application: Application,
                                         httpClient: HttpClient,
                                         keyValueStorage: KeyValueStorage,
                                         tokensProvider: TokensProvider,
                                         videoPlayer: VideoPlayer,
                                         path: String) : NativeVisionManagerBase {

    // Native handle, managed by the native library
    private var peer: Long = 0L

    var visionManager: Long = 0L
        private set

    /**
     * This is private and called only from init, once per instance.
     */
    private external fun initialize(applicationName: String,
                                    httpClient: HttpClient,
                                    keyValueStorage: KeyValueStorage,
                                    tokensProvider: TokensProvider,
                                    assetManager: AssetManager,
                                    videoPlayer: VideoPlayer,
                                    path: String,
                                    cachePath: String,
                                    vreResourcesPath: String)

    /**
     * It is declared with the JVM finalizer signature, so collection of this object calls into
     * native code.
     */
    @Throws(Throwable::class)
    protected external fun finalize()

    override external fun start(visionEventsListener: VisionEventsListener)

    override external fun stop()

    override external fun destroy()

    override external fun setFixedFps(fps: Float)
    override external fun setDynamicFps(fpsMin: Float, fpsMax: Float)

    override external fun worldToPixel(worldCoordinate: WorldCoordinate): PixelCoordinate

    override external fun pixelToWorld(pixelCoordinate: PixelCoordinate): WorldCoordinate

    override external fun geoToWorld(geoCoordinate: GeoCoordinate): WorldCoordinate

    override external fun worldToGeo(worldCoordinate: WorldCoordinate): GeoCoordinate

    override external fun getCoreTimeSeconds(): Float

    /**
     * These replay position controls exist only on this class, not on NativeVisionManagerBase, so
     * callers need the concrete type to seek.
     */
    external fun getProgress(): Float

    external fun setProgress(progressSeconds: Float)

    external fun getDuration(): Float

    override external fun getFrameStatistics(): FrameStatistics

    /**
     * Attach vision view to vision manager module
     */
    override external fun attachView(visionView: VisionView)

    /**
     * Get vision manager pointer
     */
    override external fun getModulePtr(): Long

    /**
     * This runs after peer and visionManager are set to 0, because Kotlin initializes in
     * declaration order.
     */
    init {
        initialize(
            applicationName = application.applicationInfo.packageName,
            httpClient = httpClient,
            keyValueStorage = keyValueStorage,
            tokensProvider = tokensProvider,
            assetManager = application.assets,
            videoPlayer = videoPlayer,
            path = path,
            cachePath = application.cacheDir.absolutePath,
            vreResourcesPath = VreUtils.resourcesPath(application)
        )
    }

    companion object {
        init {
            // This loads the same library as NativeVisionManager. The JVM ignores a repeat load of
            // a library already loaded by the same class loader, so both classes can run this.
            System.loadLibrary("vision-sdk-wrapper")
        }
    }
}
