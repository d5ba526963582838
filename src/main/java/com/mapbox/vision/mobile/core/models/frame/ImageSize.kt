package com.mapbox.vision.mobile.core.models.frame

/**
 * Frame image width and height.
 */
data class ImageSize(val imageWidth: Int, val imageHeight: Int)
