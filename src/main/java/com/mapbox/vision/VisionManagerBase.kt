package com.mapbox.vision

import android.app.Application
import com.mapbox.vision.manager.BaseVisionManager
import com.mapbox.vision.mobile.core.NativeVisionManagerBase
import com.mapbox.vision.mobile.core.account.AccountManager
import com.mapbox.vision.mobile.core.interfaces.VisionEventsListener
import com.mapbox.vision.mobile.core.models.FrameStatistics
import com.mapbox.vision.mobile.core.models.frame.PixelCoordinate
import com.mapbox.vision.mobile.core.models.position.GeoCoordinate
import com.mapbox.vision.mobile.core.models.world.WorldCoordinate
import com.mapbox.vision.mobile.core.platform.HttpClient
import com.mapbox.vision.mobile.core.platform.KeyValueStorage
import com.mapbox.vision.mobile.core.utils.SystemInfoUtils
import com.mapbox.vision.mobile.core.utils.preferences.PreferencesManager
import com.mapbox.vision.utils.VreUtils
import com.mapbox.vision.view.VisionView

/**
 * What [VisionManager] and [VisionReplayManager] share: the set-up of the core's platform
 * services, the session's start and stop, its rate, statistics and coordinate conversions.
 */
abstract class VisionManagerBase internal constructor() : BaseVisionManager {

    /**
     * The core of the session, once created.
     */
    internal abstract val core: NativeVisionManagerBase?

    private val requireCore: NativeVisionManagerBase
        get() = requireCreated(core)

    /**
     * [manager], or an IllegalStateException while the session is not created.
     */
    internal fun <T : Any> requireCreated(manager: T?): T =
        checkNotNull(manager) { "${javaClass.simpleName} is not created" }

    /**
     * The platform services every core is given.
     */
    internal class Platform(application: Application) {
        val httpClient = HttpClient.Impl()
        val keyValueStorage = KeyValueStorage.Impl(application)
        val tokensProvider = AccountManager.Impl()
    }

    /**
     * Prepares preferences and resources, logs when the device lacks support, and makes the
     * platform services.
     */
    internal fun prepare(application: Application): Platform {
        PreferencesManager.appContext = application
        VreUtils.prepareResources(application)
        SystemInfoUtils.isVisionSupported()
        // The platform services call into the core's library as they are made.
        System.loadLibrary("vision-sdk-wrapper")
        return Platform(application)
    }

    /**
     * Starts the session; its events go to [visionEventsListener].
     */
    open fun start(visionEventsListener: VisionEventsListener) {
        requireCore.start(visionEventsListener)
    }

    /**
     * Stops the session's events.
     */
    open fun stop() {
        requireCore.stop()
    }

    /**
     * Ends the session and frees its core.
     */
    open fun destroy() {
        core?.destroy()
    }

    /**
     * Processes at most [fps] frames a second.
     */
    fun setFixedFps(fps: Float) = requireCore.setFixedFps(fps)

    /**
     * Processes between [fpsMin] and [fpsMax] frames a second.
     */
    fun setDynamicFps(fpsMin: Float, fpsMax: Float) = requireCore.setDynamicFps(fpsMin, fpsMax)

    /**
     * The pixel at which [worldCoordinate] is seen.
     */
    fun worldToPixel(worldCoordinate: WorldCoordinate): PixelCoordinate? = requireCore.worldToPixel(worldCoordinate)

    /**
     * The point on the ground seen at [pixelCoordinate].
     */
    fun pixelToWorld(pixelCoordinate: PixelCoordinate): WorldCoordinate? = requireCore.pixelToWorld(pixelCoordinate)

    /**
     * [geoCoordinate] relative to the vehicle.
     */
    fun geoToWorld(geoCoordinate: GeoCoordinate): WorldCoordinate? = requireCore.geoToWorld(geoCoordinate)

    /**
     * The geographical coordinate of [worldCoordinate].
     */
    fun worldToGeo(worldCoordinate: WorldCoordinate): GeoCoordinate? = requireCore.worldToGeo(worldCoordinate)

    /**
     * The rates at which frames are processed.
     */
    fun getFrameStatistics(): FrameStatistics = requireCore.getFrameStatistics()

    /**
     * The core's time in seconds.
     */
    fun getCoreTimeSeconds(): Float = requireCore.getCoreTimeSeconds()

    override fun attachView(visionView: VisionView) = requireCore.attachView(visionView)

    override fun getModulePtr(): Long = requireCore.getModulePtr()
}
