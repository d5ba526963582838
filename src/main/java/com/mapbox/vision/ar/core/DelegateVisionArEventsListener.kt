/*
 * Forwards each AR event from one fixed listener object to the listener the user set, held by the
 * base class as userListener. When that field is null or its get() returns null, the event is
 * dropped.
 */
package com.mapbox.vision.ar.core

import com.mapbox.vision.ar.core.models.ArCamera
import com.mapbox.vision.ar.core.models.ArFence
import com.mapbox.vision.ar.core.models.ArLane
import com.mapbox.vision.ar.core.models.Route
import com.mapbox.vision.mobile.core.models.frame.Image
import com.mapbox.vision.mobile.core.utils.delegate.DelegateSafeWeakRefListener

internal class DelegateVisionArEventsListener : DelegateSafeWeakRefListener<VisionArEventsListener>() {

    /**
     * Each callback reads userListener and its get() result at the time of the event, so setting
     * or clearing the user listener takes effect on the next event.
     */
    override val mainListener = object: VisionArEventsListener {

        override fun onArLaneCutoffUpdated(cutoff: Float) {
            userListener?.get()?.onArLaneCutoffUpdated(cutoff)
        }

        override fun onArMaskUpdated(arMask: Image) {
            userListener?.get()?.onArMaskUpdated(arMask)
        }

        override fun onArFencesUpdated(arFences: Array<ArFence>) {
            userListener?.get()?.onArFencesUpdated(arFences)
        }

        override fun onArCameraUpdated(arCamera: ArCamera) {
            userListener?.get()?.onArCameraUpdated(arCamera)
        }

        override fun onArLaneUpdated(arLane: ArLane) {
            userListener?.get()?.onArLaneUpdated(arLane)
        }

        override fun onRouteUpdated(route: Route) {
            userListener?.get()?.onRouteUpdated(route)
        }

    }
}
