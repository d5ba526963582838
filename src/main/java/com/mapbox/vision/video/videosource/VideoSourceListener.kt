package com.mapbox.vision.video.videosource

import com.mapbox.vision.mobile.core.models.CameraParameters
import com.mapbox.vision.mobile.core.models.frame.ImageFormat
import com.mapbox.vision.mobile.core.models.frame.ImageSize
import java.nio.ByteBuffer

/**
 * Receives the frames and camera parameters of a video source.
 */
interface VideoSourceListener {

    /**
     * A new frame of [imageSize] pixels in [imageFormat].
     */
    fun onNewFrame(frameHolder: FrameHolder, imageFormat: ImageFormat, imageSize: ImageSize)

    /**
     * The camera's parameters, sent when they are known or change.
     */
    fun onNewCameraParameters(cameraParameters: CameraParameters)

    /**
     * A frame's pixels, in a heap array or a buffer.
     */
    sealed class FrameHolder {

        /**
         * Pixels in a heap array.
         */
        class ByteArrayHolder(val byteArray: ByteArray) : FrameHolder()

        /**
         * Pixels in a buffer, direct or not.
         */
        class ByteBufferHolder(val byteBuffer: ByteBuffer) : FrameHolder()
    }
}
