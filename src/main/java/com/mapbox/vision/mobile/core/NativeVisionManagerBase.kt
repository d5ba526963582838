package com.mapbox.vision.mobile.core

import com.mapbox.vision.mobile.core.interfaces.VisionEventsListener
import com.mapbox.vision.mobile.core.models.FrameStatistics
import com.mapbox.vision.mobile.core.models.frame.PixelCoordinate
import com.mapbox.vision.mobile.core.models.position.GeoCoordinate
import com.mapbox.vision.mobile.core.models.world.WorldCoordinate
import com.mapbox.vision.view.VisionView

/**
 * Shared contract for the live and replay managers. The coordinate conversions are declared
 * nullable here, while both implementations narrow them to non-null returns. Kotlin allows this
 * covariant override, so code typed against this interface must still handle null. start takes the
 * listener that receives vision events.
 */
internal interface NativeVisionManagerBase {

    /**
     * Start video capturing
     *
     * @param visionEventsListener vision capture requires [VisionEventsListener] callback object
     */
    fun start(visionEventsListener: VisionEventsListener)

    /**
     * Stop vision capture
     */
    fun stop()

    /**
     * Destroy vision manager
     */
    fun destroy()

    /**
     * Set fixed FPS
     *
     * @param fps desired FPS
     */
    fun setFixedFps(fps: Float)

    /**
     * Set dynamic FPS
     *
     * @param fpsMin minimal FPS
     * @param fpsMax maximum FPS
     */
    fun setDynamicFps(fpsMin: Float, fpsMax: Float)

    /**
     * Get pixel coordinate from world coordinate
     *
     * @return pixel coordinate
     */
    fun worldToPixel(worldCoordinate: WorldCoordinate): PixelCoordinate?

    /**
     * Get world coordinate from pixel coordinate
     *
     * @return world coordinate
     */
    fun pixelToWorld(pixelCoordinate: PixelCoordinate): WorldCoordinate?

    /**
     * Get world coordinate from geo coordinate
     *
     * @return world coordinate
     */
    fun geoToWorld(geoCoordinate: GeoCoordinate): WorldCoordinate?

    /**
     * Get geo coordinate from world coordinate
     *
     * @return geo coordinate
     */
    fun worldToGeo(worldCoordinate: WorldCoordinate): GeoCoordinate?

    /**
     * Get SDK core time in seconds
     *
     * @return time in seconds
     */
    fun getCoreTimeSeconds(): Float

    /**
     * Get frame statistics for vision module
     *
     * @return [FrameStatistics] containing frame statistics information
     */
    fun getFrameStatistics(): FrameStatistics

    /**
     * Get vision manager pointer
     */
    fun getModulePtr(): Long

    /**
     * Attach vision view to vision manager module
     */
    fun attachView(visionView: VisionView)
}
