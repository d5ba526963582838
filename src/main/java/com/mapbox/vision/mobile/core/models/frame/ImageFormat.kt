/*
 * Pixel formats with channels per pixel; Image.sizeInBytes multiplies this by width times height,
 * so Unknown gives zero bytes.
 */
package com.mapbox.vision.mobile.core.models.frame

/**
 * Image format
 */
enum class ImageFormat(internal val channelsNum: Int) {
    Unknown(0), RGBA(4), BGRA(4), RGB(3), BGR(3), Grayscale8(1)
}
