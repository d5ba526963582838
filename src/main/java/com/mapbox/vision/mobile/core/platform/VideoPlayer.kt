package com.mapbox.vision.mobile.core.platform

import android.app.Application
import android.renderscript.Allocation
import com.mapbox.vision.mobile.core.models.frame.ImageFormat
import com.mapbox.vision.mobile.core.models.frame.ImageSize
import com.mapbox.vision.mobile.core.utils.SystemInfoUtils
import com.mapbox.vision.video.videosource.file.FileVideoDecoder
import java.io.IOException
import java.nio.ByteBuffer

internal abstract class VideoPlayer {
    /**
     * Volatile so a reset to 0 by resetPeer is visible to other threads that read peer. Declared
     * before init so that its initializer can't reset what initialize() set.
     */
    @Volatile
    protected var peer: Long = 0L

    /**
     * Runs before Impl's properties are initialized, because the base class init block executes
     * first. The native side is therefore set up before the decoder exists.
     */
    init {
        initialize()
    }

    private external fun initialize()

    protected external fun finalize()

    protected external fun setFrame(
        byteArray: ByteArray,
        imageFormat: ImageFormat,
        width: Int,
        height: Int,
        timestampSeconds: Float
    )

    protected external fun setFrameDirect(
        byteBuffer: ByteBuffer,
        imageFormat: ImageFormat,
        width: Int,
        height: Int,
        timestampSeconds: Float
    )

    @Throws(IOException::class)
    abstract fun start()

    abstract fun stop()

    abstract var progress: Float
    abstract val duration: Float

    protected abstract fun resetPeer()

    class Impl(application: Application, absoluteVideoPath: String) : VideoPlayer() {

        private val lock = Any()

        private var imageSize: ImageSize = ImageSize(0, 0)
        private var rgbaArray: ByteArray = byteArrayOf()
        // Until onFrameFormat runs, imageSize is 0x0 and rgbaArray is empty.
        private val videoDecoder = FileVideoDecoder(
            application,
            absoluteVideoPath,
            ::onFrameDecoded,
            ::onFramesEnded,
            ::onFrameFormat
        )

        private fun onFrameDecoded(allocation: Allocation, videoProgressSeconds: Float) {
            // From API 24 the Allocation's ByteBuffer is passed directly. Otherwise the pixels are
            // copied into the reused rgbaArray. As in HttpClient, the peer is checked again under
            // the lock that resetPeer takes, so no frame reaches the native side after it.
            if (peer == 0L) return
            synchronized(lock) {
                if (peer == 0L) return
                if (SystemInfoUtils.IS_DIRECT_BUFFER_SUPPORTED) {
                    setFrameDirect(
                        allocation.byteBuffer, ImageFormat.RGBA,
                        imageSize.imageWidth, imageSize.imageHeight, videoProgressSeconds
                    )
                } else {
                    allocation.copyTo(rgbaArray)
                    setFrame(
                        rgbaArray, ImageFormat.RGBA, imageSize.imageWidth,
                        imageSize.imageHeight, videoProgressSeconds
                    )
                }
            }
        }

        private fun onFrameFormat(width: Int, height: Int) {
            imageSize = ImageSize(width, height)
            // One byte per RGBA channel. For example, 1280x720 gives 1280*720*4 = 3,686,400 bytes.
            rgbaArray = ByteArray(width * height * ImageFormat.RGBA.channelsNum)
        }

        private fun onFramesEnded() {
        }

        // The peer is cleared under the lock first, and only then is the decoder released.
        override fun resetPeer() {
            synchronized(lock) {
                peer = 0L
            }
            videoDecoder.release()
        }

        override fun start() {
            videoDecoder.start()
        }

        override fun stop() {
            videoDecoder.stop()
        }

        override var progress
            get() = videoDecoder.progress
            set(value) {
                videoDecoder.progress = value
            }
        override val duration
            get() = videoDecoder.duration
    }
}
