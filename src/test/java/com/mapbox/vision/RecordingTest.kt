/*
 * Checks when each of the two recorders sets up an H.264 encoder. An encoder registered on
 * Robolectric's MediaCodec logs the width and height that each configure receives. The recorders
 * do their work on the thread named RecorderThread, so every check comes after idleThread runs
 * that looper. The recorder for app frames is driven by frames and camera parameters, and the
 * camera recorder by its EGL core being prepared.
 */
package com.mapbox.vision

import android.media.MediaFormat
import android.app.Application
import android.opengl.EGLContext
import com.mapbox.vision.mobile.core.models.CameraParameters
import com.mapbox.vision.mobile.core.models.frame.ImageFormat
import com.mapbox.vision.mobile.core.models.frame.ImageSize
import com.mapbox.vision.video.videosource.VideoSourceListener
import com.mapbox.vision.video.videosource.recording.Camera2VideoSourceRecorderImpl
import com.mapbox.vision.video.videosource.recording.ExternalVideoSourceRecorderImpl
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Registers an H.264 encoder (or decoder) as a device has one, and records the sizes it is
 * configured with.
 */
internal fun addCodec(configured: MutableList<String>, encoder: Boolean = true) {
    // Input and output buffers are 4096 bytes each, and process copies the input to the output
    // unchanged.
    val config = ShadowMediaCodec.CodecConfig(4096, 4096, object : ShadowMediaCodec.CodecConfig.Codec {
        override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) {
            output.put(input)
        }

        override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
            // Adds one "WxH" entry per configure, so the length of the list counts the encoders
            // set up.
            configured += "${format.getInteger(MediaFormat.KEY_WIDTH)}x${format.getInteger(MediaFormat.KEY_HEIGHT)}"
        }
    })
    if (encoder) {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, config)
    } else {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, config)
    }
}

/**
 * Runs what was posted to the background thread named [name].
 */
internal fun idleThread(name: String) {
    // Runs only loopers whose thread has exactly this name; if there are none, it does nothing.
    ShadowLooper.getAllLoopers().filter { it.thread.name == name }.forEach { shadowOf(it).idle() }
}

@RunWith(RobolectricTestRunner::class)
class RecordingTest {

    private val application: Application = RuntimeEnvironment.getApplication()

    private fun frame(width: Int, height: Int) =
        VideoSourceListener.FrameHolder.ByteArrayHolder(ByteArray(width * height * 4))

    @Test
    fun externalRecorderMakesAnEncoderPerFrameSize() {
        val configured = mutableListOf<String>()
        addCodec(configured)
        val path = File(application.cacheDir, "video.mp4").absolutePath
        val recorder = ExternalVideoSourceRecorderImpl()

        // A frame sent before recording, and a start with no camera parameters yet, set up no
        // encoder.
        recorder.onNewFrame(frame(4, 2), ImageFormat.RGBA, ImageSize(4, 2))
        recorder.startRecording(path)
        idleThread("RecorderThread")
        assertEquals(emptyList<String>(), configured)

        // Once camera parameters and then a frame arrive, the 4x2 encoder is made and the mp4 file
        // is created.
        recorder.onNewCameraParameters(CameraParameters(4, 2, 3f, 3f))
        recorder.onNewFrame(frame(4, 2), ImageFormat.RGBA, ImageSize(4, 2))
        idleThread("RecorderThread")
        assertEquals(listOf("4x2"), configured)
        assertTrue(File(path).exists())

        // A new frame size brings a second encoder, and the repeated 8x4 frame must not make a
        // third.
        recorder.onNewFrame(frame(8, 4), ImageFormat.RGBA, ImageSize(8, 4))
        recorder.onNewFrame(frame(8, 4), ImageFormat.RGBA, ImageSize(8, 4))
        idleThread("RecorderThread")
        assertEquals(listOf("4x2", "8x4"), configured)

        recorder.stopRecording()
        // After stopping, a frame of a new size configures nothing.
        recorder.onNewFrame(frame(16, 8), ImageFormat.RGBA, ImageSize(16, 8))
        idleThread("RecorderThread")
        assertEquals(listOf("4x2", "8x4"), configured)
        recorder.release()
    }

    @Test
    fun cameraRecorderEncodesOnlyWhileRecording() {
        val configured = mutableListOf<String>()
        addCodec(configured)
        // EGLContext's constructor that takes a native handle is private, so reflection builds one
        // around handle 1.
        val context = EGLContext::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType)
            .apply { isAccessible = true }.newInstance(1L)
        val recorder = Camera2VideoSourceRecorderImpl(4, 2)
        recorder.startRecording(File(application.cacheDir, "camera.mp4").absolutePath)
        // Preparing the EGL core while recording configures the encoder at the size given to the
        // constructor, 4x2.
        recorder.onEglCorePrepared(context, 0)
        idleThread("RecorderThread")
        assertEquals(listOf("4x2"), configured)

        recorder.stopRecording()
        // The camera opens again, and no recording runs.
        recorder.onEglCorePrepared(context, 0)
        idleThread("RecorderThread")
        assertEquals(listOf("4x2"), configured)
        recorder.release()
    }
}
