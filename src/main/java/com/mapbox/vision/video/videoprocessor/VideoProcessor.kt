/*
 * Cuts time ranges out of a recorded MP4 into clip files by copying its compressed samples,
 * without decoding. Impl runs every splitVideoClips call on one worker thread, started when Impl
 * is built, so batches run in the order they were asked for. On that thread the clips are written
 * one at a time, and the listener attached at that moment gets one result for the whole batch. The
 * listener field is volatile so that the worker sees a listener attached from another thread.
 */
package com.mapbox.vision.video.videoprocessor

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import com.mapbox.vision.mobile.core.models.VideoClip
import com.mapbox.vision.utils.VisionLogger
import com.mapbox.vision.utils.threads.WorkThreadHandler
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * Cuts clips out of a recorded video.
 */
internal interface VideoProcessor {

    /**
     * Sets the listener told when clips are ready.
     */
    fun attach(listener: VideoProcessorListener)

    /**
     * Writes each clip's time range of [inputPath] to the clip's path, then tells the listener.
     */
    fun splitVideoClips(clips: Array<VideoClip>, inputPath: String)

    /**
     * Copies the samples of each clip's range with [MediaExtractor] and [MediaMuxer], without
     * re-encoding, on a thread of its own.
     */
    class Impl : VideoProcessor {

        private val threadHandler = WorkThreadHandler("VideoProcessorThread").apply { start() }
        @Volatile
        private var listener: VideoProcessorListener? = null

        override fun attach(listener: VideoProcessorListener) {
            this.listener = listener
        }

        override fun splitVideoClips(clips: Array<VideoClip>, inputPath: String) {
            threadHandler.post {
                // map does not stop at a failure, so every clip is tried. The batch succeeds only
                // if each clip was written, and an empty array counts as success.
                val written = clips.map { writeClip(inputPath, it) }
                // If no listener is attached yet, the result is dropped.
                listener?.onVideoClipsReady(inputPath, written.all { it })
            }
        }

        private fun writeClip(inputPath: String, clip: VideoClip): Boolean {
            val extractor = MediaExtractor()
            var muxer: MediaMuxer? = null
            return try {
                extractor.setDataSource(inputPath)
                val clipMuxer = MediaMuxer(clip.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                // Kept outside the try so that finally can release a muxer that was made, even
                // when a later step throws.
                muxer = clipMuxer
                // Every extractor track is selected and added to the muxer; tracks maps an
                // extractor track index to its muxer track index.
                val tracks = IntArray(extractor.trackCount) {
                    extractor.selectTrack(it)
                    clipMuxer.addTrack(extractor.getTrackFormat(it))
                }
                clipMuxer.start()
                // Seconds are cut to whole milliseconds before conversion: 2.5 s becomes 2500 ms
                // and then 2,500,000 µs.
                val startUs = TimeUnit.MILLISECONDS.toMicros((clip.startSeconds * 1000).toLong())
                val endUs = TimeUnit.MILLISECONDS.toMicros((clip.endSeconds * 1000).toLong())
                // The clip starts on the sync sample at or before startUs, so its first sample may
                // come before startUs.
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                val buffer = ByteBuffer.allocate(BUFFER_SIZE)
                val info = MediaCodec.BufferInfo()
                var firstUs = -1L
                while (true) {
                    val size = extractor.readSampleData(buffer, 0)
                    val timeUs = extractor.sampleTime
                    // Stops at the end of the stream, where size is negative, or at the first
                    // sample past endUs.
                    if (size < 0 || timeUs > endUs) break
                    if (firstUs < 0) firstUs = timeUs
                    val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                        MediaCodec.BUFFER_FLAG_KEY_FRAME
                    } else {
                        0
                    }
                    // Times are shifted so that the first copied sample sits at zero: with firstUs
                    // at 1,900,000, a sample at 2,000,000 is written at 100,000.
                    info.set(0, size, timeUs - firstUs, flags)
                    clipMuxer.writeSampleData(tracks[extractor.sampleTrackIndex], buffer, info)
                    extractor.advance()
                }
                clipMuxer.stop()
                true
            } catch (e: Exception) {
                VisionLogger.e(javaClass.simpleName, "Cannot write clip ${clip.path}: $e")
                false
            } finally {
                muxer?.release()
                extractor.release()
            }
        }

        companion object {
            private const val BUFFER_SIZE = 4 * 1024 * 1024
        }
    }
}
