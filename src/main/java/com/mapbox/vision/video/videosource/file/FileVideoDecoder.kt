package com.mapbox.vision.video.videosource.file

import android.app.Application
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type

/**
 * Decodes the video track of the file at [path] on a thread of its own, at the video's own pace.
 * Reports the frame size once through [onFrameFormat], each frame as an RGBA [Allocation] with
 * its time in seconds through [onFrameDecoded], and the end through [onFramesEnded].
 */
internal class FileVideoDecoder(
    private val application: Application,
    private val path: String,
    private val onFrameDecoded: (Allocation, Float) -> Unit,
    private val onFramesEnded: () -> Unit,
    private val onFrameFormat: (Int, Int) -> Unit
) {

    private val extractor = MediaExtractor().apply { setDataSource(path) }
    private val trackIndex = (0 until extractor.trackCount).first {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("video/")
    }
    private val format = extractor.getTrackFormat(trackIndex)

    private val lock = Any()
    @Volatile
    private var running = false
    private var thread: Thread? = null
    private var pendingSeekUs = -1L
    @Volatile
    private var progressUs = 0L
    private var isFormatReported = false

    private var renderScript: RenderScript? = null
    private var yuvToRgb: ScriptIntrinsicYuvToRGB? = null
    private var yuvAllocation: Allocation? = null
    private var rgbaAllocation: Allocation? = null
    private var nv21 = ByteArray(0)

    /**
     * The video's length in seconds.
     */
    val duration: Float
        get() = if (format.containsKey(MediaFormat.KEY_DURATION)) {
            format.getLong(MediaFormat.KEY_DURATION) / MICROS
        } else {
            0f
        }

    /**
     * The time of the last decoded frame in seconds; setting it seeks there.
     */
    var progress: Float
        get() = progressUs / MICROS
        set(value) {
            synchronized(lock) {
                pendingSeekUs = (value * MICROS).toLong()
                progressUs = pendingSeekUs
            }
        }

    /**
     * Starts decoding from the current position.
     */
    fun start() {
        if (running) return
        running = true
        thread = Thread(::decode, "FileVideoDecoder").apply { start() }
    }

    /**
     * Stops decoding; [start] goes on from where it stopped.
     */
    fun stop() {
        running = false
        thread?.join()
        thread = null
    }

    /**
     * Stops decoding and frees the file and the frames.
     */
    fun release() {
        stop()
        extractor.release()
        yuvAllocation?.destroy()
        rgbaAllocation?.destroy()
        yuvToRgb?.destroy()
        renderScript?.destroy()
    }

    private fun takeSeek(): Long = synchronized(lock) {
        pendingSeekUs.also { pendingSeekUs = -1L }
    }

    private fun decode() {
        extractor.selectTrack(trackIndex)
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        codec.configure(format, null, null, 0)
        codec.start()
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        var baseUs = progressUs
        var baseNanos = System.nanoTime()
        try {
            while (running) {
                val seekUs = takeSeek()
                if (seekUs >= 0) {
                    extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    codec.flush()
                    inputDone = false
                    baseUs = seekUs
                    baseNanos = System.nanoTime()
                }
                if (!inputDone) {
                    val inputIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val size = extractor.readSampleData(codec.getInputBuffer(inputIndex)!!, 0)
                        if (size < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outputIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && !isFormatReported) {
                    isFormatReported = true
                    val outputFormat = codec.outputFormat
                    onFrameFormat(
                        outputFormat.getInteger(MediaFormat.KEY_WIDTH),
                        outputFormat.getInteger(MediaFormat.KEY_HEIGHT)
                    )
                } else if (outputIndex >= 0) {
                    if (info.size > 0) {
                        val timeUs = info.presentationTimeUs
                        val waitMillis = (timeUs - baseUs) / 1000 - (System.nanoTime() - baseNanos) / 1_000_000
                        if (waitMillis > 0) Thread.sleep(waitMillis)
                        codec.getOutputImage(outputIndex)?.use { deliver(it, timeUs) }
                        progressUs = timeUs
                    }
                    codec.releaseOutputBuffer(outputIndex, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        running = false
                        onFramesEnded()
                    }
                }
            }
        } finally {
            codec.stop()
            codec.release()
        }
    }

    private fun deliver(image: Image, timeUs: Long) {
        val width = image.width
        val height = image.height
        val rs = renderScript ?: RenderScript.create(application).also { renderScript = it }
        if (nv21.size != width * height * 3 / 2) {
            nv21 = ByteArray(width * height * 3 / 2)
            yuvAllocation?.destroy()
            rgbaAllocation?.destroy()
            yuvAllocation = Allocation.createSized(rs, Element.U8(rs), nv21.size)
            rgbaAllocation = Allocation.createTyped(rs, Type.createXY(rs, Element.RGBA_8888(rs), width, height))
        }
        toNv21(image, nv21)
        val script = yuvToRgb ?: ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs)).also { yuvToRgb = it }
        yuvAllocation!!.copyFrom(nv21)
        script.setInput(yuvAllocation)
        script.forEach(rgbaAllocation)
        onFrameDecoded(rgbaAllocation!!, timeUs / MICROS)
    }

    private fun toNv21(image: Image, out: ByteArray) {
        val (yPlane, uPlane, vPlane) = image.planes
        var position = 0
        for (row in 0 until image.height) {
            yPlane.buffer.position(row * yPlane.rowStride)
            yPlane.buffer.get(out, position, image.width)
            position += image.width
        }
        for (row in 0 until image.height / 2) {
            for (column in 0 until image.width / 2) {
                out[position++] = vPlane.buffer.get(row * vPlane.rowStride + column * vPlane.pixelStride)
                out[position++] = uPlane.buffer.get(row * uPlane.rowStride + column * uPlane.pixelStride)
            }
        }
    }

    companion object {
        private const val TIMEOUT_US = 10_000L
        private const val MICROS = 1_000_000f
    }
}
