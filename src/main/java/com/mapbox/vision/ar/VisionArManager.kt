package com.mapbox.vision.ar

import com.mapbox.vision.ar.core.DelegateVisionArEventsListener
import com.mapbox.vision.ar.core.NativeArManager
import com.mapbox.vision.ar.core.VisionArEventsListener
import com.mapbox.vision.ar.core.models.Route
import com.mapbox.vision.ar.view.gl.VisionArView
import com.mapbox.vision.manager.BaseVisionManager
import com.mapbox.vision.mobile.core.utils.preferences.PreferencesManager
import com.mapbox.vision.utils.VreUtils
import java.lang.ref.WeakReference

/**
 * The AR layer over a running vision session: draws a route over the camera image.
 */
object VisionArManager {

    private var nativeArManager: NativeArManager? = null
    private var delegateListener: DelegateVisionArEventsListener? = null

    /**
     * Starts AR over [visionManager]. [listener] is held weakly: once it is no longer reachable,
     * its events are dropped.
     */
    @JvmStatic
    fun create(visionManager: BaseVisionManager, listener: VisionArEventsListener) {
        destroy()
        val delegate = DelegateVisionArEventsListener().apply {
            userListener = WeakReference(listener)
        }
        nativeArManager = NativeArManager().apply {
            create(
                visionManager.getModulePtr(),
                delegate.mainListener,
                VreUtils.resourcesPath(PreferencesManager.appContext)
            )
        }
        delegateListener = delegate
    }

    /**
     * Sets the route to draw, or clears it with null.
     */
    @JvmStatic
    fun setRoute(route: Route?) {
        nativeArManager?.setRoute(route)
    }

    /**
     * Sets how far ahead the lane is drawn, in metres.
     */
    @JvmStatic
    fun setLaneLength(laneLength: Double) {
        nativeArManager?.setLaneLength(laneLength)
    }

    /**
     * Sets how far ahead fences are shown, in metres.
     */
    @JvmStatic
    fun setFenceVisibilityDistance(distance: Double) {
        nativeArManager?.setFenceVisibilityDistance(distance)
    }

    /**
     * Shows AR in [visionArView].
     */
    @JvmStatic
    fun attachView(visionArView: VisionArView) {
        nativeArManager?.attachView(visionArView)
    }

    /**
     * Ends AR.
     */
    @JvmStatic
    fun destroy() {
        nativeArManager?.destroy()
        nativeArManager = null
        delegateListener = null
    }
}
