package com.mapbox.vision.mobile.core.models

/**
 * Structure used to describe camera parameters (focal length etc.).
 * @property width Camera frame width.
 * @property height Camera frame height.
 * @property focalInPixelsX Focal length along x-axis (in pixels).
 * @property focalInPixelsY Focal length along y-axis (in pixels).
 */
data class CameraParameters(
    val width: Int,
    val height: Int,
    val focalInPixelsX: Float,
    val focalInPixelsY: Float
)
