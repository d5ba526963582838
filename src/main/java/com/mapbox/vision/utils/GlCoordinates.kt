package com.mapbox.vision.utils

import com.mapbox.vision.mobile.core.models.BezierCubic3D
import com.mapbox.vision.mobile.core.models.world.WorldCoordinate

/**
 * Writes the curve's control points p1..p4 into [out] (12 floats) in GL axes:
 * GL x = -y, GL y = z, GL z = -x.
 */
internal fun BezierCubic3D.toGlCoordinates(out: FloatArray) {
    arrayOf(p1, p2, p3, p4).forEachIndexed { index, point ->
        point.toGl(out, index * 3)
    }
}

private fun WorldCoordinate.toGl(out: FloatArray, offset: Int) {
    out[offset] = (-y).toFloat()
    out[offset + 1] = z.toFloat()
    out[offset + 2] = (-x).toFloat()
}
