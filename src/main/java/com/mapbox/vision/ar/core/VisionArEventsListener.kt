package com.mapbox.vision.ar.core

import com.mapbox.vision.ar.core.models.ArCamera
import com.mapbox.vision.ar.core.models.ArFence
import com.mapbox.vision.ar.core.models.ArLane
import com.mapbox.vision.ar.core.models.Route
import com.mapbox.vision.mobile.core.models.frame.Image

/**
 * Every callback has an empty default body, so implementers override only the events they need;
 * all others are ignored.
 */
interface VisionArEventsListener {
    /**
     * Mask provides information about objects around.
     * @param arMask cropped mask by driving corridor (trapezoid).
     */

    fun onArMaskUpdated(arMask: Image) {}

    /**
     * Provided Ar camera.
     */
    @Deprecated("Will be removed in 0.14.0. Use VisionEventsListener.onCameraUpdated(camera) instead.")
    fun onArCameraUpdated(arCamera: ArCamera) {}

    /**
     * @param cutoff defines cutoff of ArLane and ArFence.
     */

    fun onArLaneCutoffUpdated(cutoff: Float) {}

    /**
     * Provided Ar lane.
     */
    fun onArLaneUpdated(arLane: ArLane) {}

    /**
     * Provided Ar fences.
     */
    fun onArFencesUpdated(arFences: Array<ArFence>) {}

    /**
     * Provided navigation route request.
     */
    fun onRouteUpdated(route: Route) {}
}
