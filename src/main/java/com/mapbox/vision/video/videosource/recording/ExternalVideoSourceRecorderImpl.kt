/*
 * Records frames from an external video source into a file through a MediaEncoderWrapper, with all
 * work posted to one worker thread so path, size and encoder change only there. startRecording or
 * camera parameters create the encoder once a path and a size are known, and a frame of another
 * size recreates it; stopRecording releases it and clears the path.
 */
package com.mapbox.vision.video.videosource.recording

import com.mapbox.vision.mobile.core.models.CameraParameters
import com.mapbox.vision.mobile.core.models.frame.ImageFormat
import com.mapbox.vision.mobile.core.models.frame.ImageSize
import com.mapbox.vision.utils.threads.WorkThreadHandler
import com.mapbox.vision.video.videosource.VideoSourceListener

internal class ExternalVideoSourceRecorderImpl : VideoSourceListener, VideoRecorder {

    private var path: String = ""
    private val threadHandler = WorkThreadHandler("RecorderThread")
    private var encoderWrapper: MediaEncoderWrapper? = null

    private var width: Int = 0
    private var height: Int = 0

    override fun onNewFrame(
        frameHolder: VideoSourceListener.FrameHolder,
        imageFormat: ImageFormat,
        imageSize: ImageSize
    ) {
        threadHandler.post {
            // Frames are dropped while no encoder exists.
            encoderWrapper ?: return@post
            // For example, a 1280x720 frame after 1920x1080 parameters rebuilds the encoder at
            // 1280x720 with the same path.
            if (imageSize.imageWidth != width || imageSize.imageHeight != height) {
                width = imageSize.imageWidth
                height = imageSize.imageHeight
                initEncoderWrapper()
            }
            encoderWrapper?.onNewFrame(RecorderFrameHolder.FrameHolder(frameHolder))
        }
    }

    init {
        threadHandler.start()
    }

    private fun initEncoderWrapper() {
        // The old encoder is released first, so only one writes to the path.
        encoderWrapper?.release()

        encoderWrapper = MediaEncoderWrapper(path, width, height)
    }

    override fun onNewCameraParameters(cameraParameters: CameraParameters) {
        threadHandler.post {
            width = cameraParameters.width
            height = cameraParameters.height
            if (path.isNotEmpty()) {
                initEncoderWrapper()
            }
        }
    }

    override fun startRecording(path: String) {
        threadHandler.post {
            this.path = path
            // A zero size means no parameters yet; onNewCameraParameters creates the encoder
            // later.
            if (width != 0 && height != 0) {
                initEncoderWrapper()
            }
        }
    }

    override fun stopRecording() {
        threadHandler.post {
            encoderWrapper?.release()
            encoderWrapper = null
            this.path = ""
        }
    }

    override fun release() {
        threadHandler.stop()
    }
}
