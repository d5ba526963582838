package com.mapbox.vision.video.videosource.recording

import android.opengl.EGLContext
import com.mapbox.vision.utils.threads.WorkThreadHandler

/**
 * All fields are read and written only inside tasks posted to RecorderThread, so they need no
 * locking.
 */
internal class Camera2VideoSourceRecorderImpl(
    private val width: Int,
    private val height: Int
) : VideoRecorder {

    private var path: String = ""
    private val threadHandler = WorkThreadHandler("RecorderThread")
    private var encoderWrapper: MediaEncoderWrapper? = null
    private var sharedEglContext: EGLContext? = null
    private var defaultOrientation: Int = -1
    /**
     * Set from startRecording until stopRecording, so an EGL context that arrives while recording
     * still creates the encoder.
     */
    private var isEncoderInit: Boolean = false

    init {
        threadHandler.start()
    }

    internal fun onEglCorePrepared(contextEgl: EGLContext, orientation: Int) {
        threadHandler.post {
            sharedEglContext = contextEgl
            defaultOrientation = orientation
            if (isEncoderInit) {
                // Covers startRecording arriving before the EGL context; the stored orientation is
                // applied right away. An encoder made with an earlier context is released first.
                encoderWrapper?.release()
                encoderWrapper = MediaEncoderWrapper(path, width, height, sharedEglContext).apply {
                    onNewOrientation(defaultOrientation)
                }
            }
        }
    }

    internal fun onOrientationChanged(orientation: Int) {
        threadHandler.post {
            encoderWrapper?.onNewOrientation(orientation)
        }
    }

    internal fun onNewCameraTex(externalTexture: Int) {
        threadHandler.post {
            // Frames that arrive while there is no encoder, before recording starts or after it
            // stops, are dropped.
            encoderWrapper?.onNewFrame(RecorderFrameHolder.ExternalTextureHolder(externalTexture))
        }
    }

    override fun startRecording(path: String) {
        threadHandler.post {
            this.path = path
            initEncoderWrapper()
        }
    }

    override fun stopRecording() {
        threadHandler.post {
            encoderWrapper?.release()
            encoderWrapper = null
            isEncoderInit = false
            this.path = ""
        }
    }

    override fun release() {
        threadHandler.stop()
    }

    private fun initEncoderWrapper() {
        isEncoderInit = true
        // Without an EGL context the encoder is created later in onEglCorePrepared.
        if (sharedEglContext != null) {
            encoderWrapper = MediaEncoderWrapper(path, width, height, sharedEglContext).apply {
                onNewOrientation(defaultOrientation)
            }
        }
    }
}
