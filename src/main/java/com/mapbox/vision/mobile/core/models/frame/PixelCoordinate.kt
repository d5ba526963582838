package com.mapbox.vision.mobile.core.models.frame

/**
 * Image pixel coordinates.
 */
data class PixelCoordinate(val x: Int, val y: Int)
