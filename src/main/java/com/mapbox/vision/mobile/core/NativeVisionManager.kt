/*
 * Wraps the native vision-sdk-wrapper library for a live camera session. Every function here is
 * external, so the Kotlin class only holds the handle fields and forwards calls. Loading the class
 * loads the library. Constructing an instance hands the application's package name, assets, cache
 * directory and resource path, together with the platform service objects, to native initialize.
 * Callers then push camera parameters, frames, location, heading and motion, and drive the session
 * through start, stop and destroy from NativeVisionManagerBase.
 */
package com.mapbox.vision.mobile.core

import android.app.Application
import android.content.res.AssetManager

import com.mapbox.vision.mobile.core.base.LocationEngineListener
import com.mapbox.vision.mobile.core.interfaces.VisionEventsListener
import com.mapbox.vision.mobile.core.models.FrameStatistics
import com.mapbox.vision.mobile.core.models.frame.ImageFormat
import com.mapbox.vision.mobile.core.models.frame.PixelCoordinate
import com.mapbox.vision.mobile.core.models.position.GeoCoordinate
import com.mapbox.vision.mobile.core.models.world.WorldCoordinate
import com.mapbox.vision.mobile.core.platform.FileSystem
import com.mapbox.vision.mobile.core.platform.HttpClient
import com.mapbox.vision.mobile.core.platform.KeyValueStorage
import com.mapbox.vision.mobile.core.platform.MediaInterface
import com.mapbox.vision.mobile.core.platform.PerformanceProvider
import com.mapbox.vision.mobile.core.platform.TelemetryEventManager
import com.mapbox.vision.mobile.core.platform.TokensProvider
import com.mapbox.vision.utils.VreUtils
import com.mapbox.vision.view.VisionView

import java.nio.ByteBuffer

/**
 * The constructor parameters are not kept as properties; they are only passed to initialize in the
 * init block below.
 */
internal class NativeVisionManager(application: Application,
                                   performanceProvider: PerformanceProvider,
                                   telemetryEventManager: TelemetryEventManager,
                                   mediaInterface: MediaInterface,
                                   httpClient: HttpClient,
                                   keyValueStorage: KeyValueStorage,
                                   tokensProvider: TokensProvider,
                                   fileSystem: FileSystem) : NativeVisionManagerBase, LocationEngineListener {

    // Native handle, managed by the native library
    private var peer: Long = 0L

    /**
     * Callers can read this value, but only code inside this class can set it; it holds 0 until it
     * is set.
     */
    var visionManager: Long = 0L
        private set

    /**
     * This is private and called only from init, so each instance runs it once, during
     * construction.
     */
    private external fun initialize(applicationName: String,
                                    httpClient: HttpClient,
                                    telemetryEventManager: TelemetryEventManager,
                                    mediaInterface: MediaInterface,
                                    keyValueStorage: KeyValueStorage,
                                    tokensProvider: TokensProvider,
                                    assetManager: AssetManager,
                                    performanceProvider: PerformanceProvider,
                                    fileSystem: FileSystem,
                                    cachePath: String,
                                    vreResourcesPath: String)

    /**
     * It is declared with the JVM finalizer signature, so the garbage collector calls into native
     * code when the object becomes unreachable.
     */
    @Throws(Throwable::class)
    protected external fun finalize()

    external fun setCameraParameters(width: Int, height: Int, focalXPixels: Float, focalYPixels: Float)

    external fun setCameraHeight(cameraHeight: Float)

    /**
     * Two overloads take the frame as a ByteBuffer or a ByteArray with the same format, width and
     * height, so callers can pass whichever buffer they already hold.
     */
    external fun setFrame(rgbaByteBuffer: ByteBuffer, imageFormat: ImageFormat, width: Int, height: Int)

    external fun setFrame(rgbaByteArray: ByteArray, imageFormat: ImageFormat, width: Int, height: Int)

    /**
     * This implements LocationEngineListener, so a location engine can deliver each fix straight
     * to native code through this one call.
     */
    override external fun setLocation(latitude: Double, longitude: Double, speed: Float, altitude: Float,
                                      horizontalAccuracy: Float, verticalAccuracy: Float, bearing: Float,
                                      timestamp: Long)

    external fun setHeading(trueHeading: Float, geomagneticHeading: Float, geomagneticRawValues: FloatArray,
                            timestamp: Long)

    external fun setMotion(rotations: FloatArray, orientations: FloatArray, screenOrientation: Int,
                           gravity: FloatArray, userAccelerationRelativeToGravity: FloatArray, heading: Float)

    /**
     * Paired with stopRecording below; the path is handed to native code unchanged.
     */
    external fun startRecording(path: String)

    external fun stopRecording()

    override external fun start(visionEventsListener: VisionEventsListener)

    override external fun stop()

    override external fun destroy()

    /**
     * There are two FPS modes: a single fixed rate, or a minimum and maximum pair.
     */
    override external fun setFixedFps(fps: Float)
    override external fun setDynamicFps(fpsMin: Float, fpsMax: Float)

    /**
     * The four coordinate conversions narrow the interface's nullable return types to non-null
     * ones, which Kotlin allows for overrides.
     */
    override external fun worldToPixel(worldCoordinate: WorldCoordinate): PixelCoordinate

    override external fun pixelToWorld(pixelCoordinate: PixelCoordinate): WorldCoordinate

    override external fun geoToWorld(geoCoordinate: GeoCoordinate): WorldCoordinate

    override external fun worldToGeo(worldCoordinate: WorldCoordinate): GeoCoordinate

    override external fun getCoreTimeSeconds(): Float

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
     * Property initializers and init blocks run in declaration order, so peer and visionManager
     * already hold 0 when initialize runs.
     */
    init {
        initialize(
            applicationName = application.applicationInfo.packageName,
            httpClient = httpClient,
            telemetryEventManager = telemetryEventManager,
            mediaInterface = mediaInterface,
            keyValueStorage = keyValueStorage,
            tokensProvider = tokensProvider,
            assetManager = application.assets,
            performanceProvider = performanceProvider,
            fileSystem = fileSystem,
            cachePath = application.cacheDir.absolutePath,
            vreResourcesPath = VreUtils.resourcesPath(application)
        )
    }

    /**
     * This runs when the class is first initialized, before any constructor, so the library is
     * loaded before the first external call. A missing library fails here with
     * UnsatisfiedLinkError.
     */
    companion object {
        init {
            System.loadLibrary("vision-sdk-wrapper")
        }
    }
}
