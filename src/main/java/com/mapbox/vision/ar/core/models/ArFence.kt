/*
 * An AR fence that pairs a cubic 3D Bezier curve with an offset and caches the curve in GL
 * coordinates.
 */
package com.mapbox.vision.ar.core.models

import com.mapbox.vision.mobile.core.models.BezierCubic3D
import com.mapbox.vision.utils.toGlCoordinates

data class ArFence(val curve: BezierCubic3D, val offset: Float) {
    /**
     * This array is filled once, when the object is built, by toGlCoordinates. It sits in the
     * class body, so the data-class equals and hashCode compare only curve and offset.
     */
    internal val fenceParams = FloatArray(12).also {
        curve.toGlCoordinates(it)
    }
}
