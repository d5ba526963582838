/*
 * An AR lane, described by a single cubic 3D Bezier curve.
 */
package com.mapbox.vision.ar.core.models

import com.mapbox.vision.mobile.core.models.BezierCubic3D

data class ArLane(
    val curve: BezierCubic3D
)
