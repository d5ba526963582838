/*
 * Immutable camera parameters for AR, made of a field of view, an aspect ratio, three rotation
 * angles and a height.
 */
package com.mapbox.vision.ar.core.models

@Deprecated("Will be removed in 0.14.0. Use Camera from Vision SDK instead.")
data class ArCamera(
    val fov: Float,
    val aspectRatio: Float,
    val roll: Float,
    val pitch: Float,
    val yaw: Float,
    val height: Float
)
