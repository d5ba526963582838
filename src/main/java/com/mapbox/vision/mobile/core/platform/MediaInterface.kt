package com.mapbox.vision.mobile.core.platform

import com.mapbox.vision.mobile.core.models.VideoClip
import com.mapbox.vision.mobile.core.models.frame.Image
import com.mapbox.vision.utils.ImageUtils
import com.mapbox.vision.video.videoprocessor.VideoProcessor
import com.mapbox.vision.video.videoprocessor.VideoProcessorListener
import com.mapbox.vision.video.videosource.recording.VideoRecorder
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Bridge for video recording, clip splitting and image saving
 * Used internally by C++ part of Vision SDK
 */
internal abstract class MediaInterface {
    /**
     * Read outside the lock in onVideoClipsReady, so it must be volatile for a reset from another
     * thread to be seen.
     */
    @Volatile
    protected var peer: Long = 0
    protected abstract fun resetPeer()

    init {
        // This runs from the base constructor, before Impl's lock exists and before
        // videoProcessor.attach is called.
        initialize()
    }

    @Throws(Throwable::class)
    external fun finalize()

    external fun initialize()

    /**
     * Start video recording to the given file
     * @param path where the recording is written
     */
    abstract fun startVideoRecording(path: String)

    /**
     * Stop recording process
     */
    abstract fun stopVideoRecording()

    /**
     * Make video clips from the given video
     * @param inputPath video to create clips from
     * @param clips clips definition
     */
    abstract fun makeVideoClips(inputPath: String, clips: Array<VideoClip>)

    /**
     * Saves image to the given path
     * @param image to be saved
     * @param absolutePath where to save the image
     */
    @Throws(IOException::class)
    abstract fun saveImage(image: Image, absolutePath: String)

    external fun onClipsReady(path: String, isSuccess: Boolean)

    internal class Impl(
            private val videoRecorder: VideoRecorder,
            private val videoProcessor: VideoProcessor
    ) : MediaInterface(), VideoProcessorListener {

        private val lock = Any()

        init {
            // From here on, clip results arrive through onVideoClipsReady and are passed on only
            // while peer is non-zero.
            videoProcessor.attach(this)
        }

        override fun onVideoClipsReady(videoPath: String, isSuccess: Boolean) {
            // The same double check as in HttpClient: after resetPeer returns, onClipsReady is
            // never called.
            if (peer != 0L) {
                synchronized(lock) {
                    if (peer != 0L) {
                        onClipsReady(videoPath, isSuccess)
                    }
                }
            }
        }

        override fun startVideoRecording(path: String) {
            videoRecorder.startRecording(path)
        }

        override fun stopVideoRecording() {
            videoRecorder.stopRecording()
        }

        override fun makeVideoClips(inputPath: String, clips: Array<VideoClip>) {
            videoProcessor.splitVideoClips(clips, inputPath)
        }

        @Throws(IOException::class)
        override fun saveImage(image: Image, absolutePath: String) {
            // The buffer is a direct buffer sized by sizeInBytes and set to native byte order
            // before copyPixels fills it.
            val buffer = ByteBuffer
                .allocateDirect(image.sizeInBytes())
                .order(ByteOrder.nativeOrder())

            image.copyPixels(buffer)

            ImageUtils.saveRgbaPixels(
                    buffer,
                    image.size.imageWidth,
                    image.size.imageHeight,
                    absolutePath
            )
        }

        override fun resetPeer() {
            // This blocks until any onClipsReady call in progress has returned.
            synchronized(lock) {
                peer = 0
            }
        }
    }
}
