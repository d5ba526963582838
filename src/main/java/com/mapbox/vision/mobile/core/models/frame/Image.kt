package com.mapbox.vision.mobile.core.models.frame

import java.nio.ByteBuffer

/**
 * Frame image.
 */
class Image(
    private val peer: Long,
    val format: ImageFormat,
    val size: ImageSize
) {
    /**
     * Image size in bytes
     */
    fun sizeInBytes(): Int {
        // Assumes one byte per channel, tightly packed: RGB at 640x480 gives 3*640*480 = 921,600
        // bytes.
        return format.channelsNum * size.imageWidth * size.imageHeight
    }

    private external fun initialize()

    /**
     * Copy of image pixels to a `ByteArray`.
     */
    external fun copyPixels(
        bytes: ByteArray
    ): Boolean

    /**
     * Copy of image pixels to a `ByteBuffer`.
     */
    external fun copyPixels(
        bytes: ByteBuffer
    ): Boolean

    /**
     * Locks image pixels.
     */
    external fun lockPixels()

    /**
     * Unlocks image pixels.
     */
    external fun unlockPixels()

    /**
     * Invoked by the garbage collector before this object is reclaimed.
     */
    protected external fun finalize()
}
