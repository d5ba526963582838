/*
 * Drives the platform classes for HTTP, media, video playback and curve length with the
 * vision-sdk-wrapper native library loaded, and checks their results in the lines that library
 * logs under its own tag. coreLog polls those log lines. addVideo registers an H.264 track with
 * Robolectric's MediaExtractor, so clip making, playback and replay have a 2-second video to read.
 * resetPeer calls a private method by reflection, after which the HTTP client's results must no
 * longer show up in the log.
 */
package com.mapbox.vision

import android.app.Application
import android.graphics.BitmapFactory
import android.media.MediaFormat
import com.mapbox.vision.mobile.core.models.BezierCubic3D
import com.mapbox.vision.mobile.core.models.VideoClip
import com.mapbox.vision.mobile.core.models.frame.Image
import com.mapbox.vision.mobile.core.models.frame.ImageFormat
import com.mapbox.vision.mobile.core.models.frame.ImageSize
import com.mapbox.vision.mobile.core.models.world.WorldCoordinate
import com.mapbox.vision.mobile.core.platform.HttpClient
import com.mapbox.vision.mobile.core.platform.MediaInterface
import com.mapbox.vision.mobile.core.platform.VideoPlayer
import com.mapbox.vision.video.videoprocessor.VideoProcessor
import com.mapbox.vision.video.videosource.recording.VideoRecorder
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * The lines the core stand-in logged that start with [prefix], waiting up to five seconds for
 * [count] of them.
 */
internal fun coreLog(prefix: String, count: Int = 1): List<String> {
    // Polls every 20 ms until at least count matching lines are logged or 5 s pass, then returns
    // what it has, which may be fewer than count. A count of 0 returns at once.
    val deadline = System.currentTimeMillis() + 5000
    var lines: List<String>
    do {
        lines = ShadowLog.getLogsForTag("vision-sdk-wrapper").map { it.msg }.filter { it.startsWith(prefix) }
        if (lines.size >= count) break
        Thread.sleep(20)
    } while (System.currentTimeMillis() < deadline)
    return lines
}

/**
 * Gives Robolectric's extractor a two-second H.264 track of four samples at [path].
 */
internal fun addVideo(path: String) {
    // Creates a one-byte file at path, making any missing parent directories, so the path exists
    // on disk.
    File(path).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(1))
    // 8 × 4 frames over 2,000,000 µs, so readers report a 2 s duration and a decoder gets
    // configured as 8x4.
    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 8, 4).apply {
        setLong(MediaFormat.KEY_DURATION, 2_000_000)
    }
    // The sample data is 4096 bytes counting 0, 1, 2 and so on, wrapping past 127 as toByte does.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArray(4096) { it.toByte() })
}

@RunWith(RobolectricTestRunner::class)
class PlatformTest {

    private val application: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Loads the native library for every test, and clears ShadowLog so coreLog sees only the
        // lines this test causes.
        System.loadLibrary("vision-sdk-wrapper")
        ShadowLog.clear()
    }

    private fun resetPeer(target: Any) {
        // Looks the method up on target's own class, so resetPeer must be declared there rather
        // than inherited.
        target.javaClass.getDeclaredMethod("resetPeer").apply { isAccessible = true }.invoke(target)
    }

    @Test
    fun httpClientReportsResponsesUntilPeerIsReset() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("got"))
        server.enqueue(MockResponse().setBody("posted"))
        server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
        server.enqueue(MockResponse().setBody("filed"))
        server.enqueue(MockResponse().setBody("late"))
        val client = HttpClient.Impl()

        // MockWebServer answers in the order the responses were queued, so each call gets the next
        // body, and takeRequest then checks what was sent.
        client.httpGet(1, server.url("/a").toString())
        assertTrue(coreLog("onHttpSuccess id=1").single().endsWith("code=200 body=got"))
        assertEquals("GET", server.takeRequest().method)
        client.httpPost(2, server.url("/b").toString(), "{}")
        assertTrue(coreLog("onHttpSuccess id=2").single().endsWith("code=200 body=posted"))
        assertEquals("{}", server.takeRequest().body.readUtf8())
        client.httpGet(3, server.url("/c").toString())
        // A 404 is reported through onHttpFailure, with the code and the body as the message.
        assertTrue(coreLog("onHttpFailure id=3").single().endsWith("code=404 message=missing"))
        server.takeRequest()

        val file = File(application.cacheDir, "shot.png").apply { writeText("png") }
        client.httpPostFile(4, server.url("/d").toString(), file.absolutePath, mapOf("kind" to "sign"))
        assertTrue(coreLog("onHttpSuccess id=4").single().endsWith("body=filed"))
        val body = server.takeRequest().body.readUtf8()
        // The multipart body must put the kind form field before the file part and label the file
        // as image/png.
        assertTrue(body.indexOf("name=\"kind\"") < body.indexOf("filename=\"shot.png\""))
        assertTrue(body.contains("Content-Type: image/png"))

        // After the peer is reset the request still goes out, as takeRequest shows, but no result
        // may be logged for id 5.
        resetPeer(client)
        client.httpGet(5, server.url("/e").toString())
        server.takeRequest()
        Thread.sleep(300)
        // Only ids 1 to 4 ever log, so asking for 5 onHttp lines makes coreLog wait the full 5 s,
        // which gives a late id=5 line time to appear.
        assertEquals(emptyList<String>(), coreLog("onHttp", 5).filter { it.contains("id=5") })
        server.shutdown()
    }

    @Test
    fun mediaInterfaceRecordsWritesClipsAndSavesImages() {
        val calls = mutableListOf<String>()
        // Records the calls MediaInterface passes on, so the recording methods can be checked
        // without an encoder.
        val recorder = object : VideoRecorder {
            override fun startRecording(path: String) { calls += "start $path" }
            override fun stopRecording() { calls += "stop" }
            override fun release() {}
        }
        val media = MediaInterface.Impl(recorder, VideoProcessor.Impl())
        media.startVideoRecording("/tmp/v.mp4")
        media.stopVideoRecording()
        assertEquals(listOf("start /tmp/v.mp4", "stop"), calls)

        val input = File(application.cacheDir, "rec/video.mp4").absolutePath
        addVideo(input)
        // Two clips, 0–1 s and 1–2 s, cut from the 2 s video at input, each written to its own
        // file in the cache.
        val clips = arrayOf(0, 1).map { VideoClip(it.toFloat(), it + 1f, File(application.cacheDir, "clip$it.mp4").absolutePath) }
        media.makeVideoClips(input, clips.toTypedArray())
        // One onClipsReady line covers the whole batch and names the input path.
        assertEquals(listOf("onClipsReady path=$input success=true"), coreLog("onClipsReady"))
        clips.forEach { assertTrue(File(it.path).length() > 0) }

        val png = File(application.cacheDir, "image.png").absolutePath
        // Saves a 3 × 2 RGBA image as PNG. Only the bounds are decoded back, and then the file's
        // first four bytes are checked against the PNG signature.
        media.saveImage(Image(0, ImageFormat.RGBA, ImageSize(3, 2)), png)
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(png, options)
        assertEquals(listOf(3, 2), listOf(options.outWidth, options.outHeight))
        assertEquals("\u0089PNG", String(File(png).readBytes().copyOf(4), Charsets.ISO_8859_1))
    }

    @Test
    fun videoPlayerPassesOnToItsDecoder() {
        val path = File(application.cacheDir, "play/video.mp4").absolutePath
        addVideo(path)
        val configured = mutableListOf<String>()
        // Registers a decoder, not an encoder, so the player's configure call is recorded.
        addCodec(configured, encoder = false)
        val player = VideoPlayer.Impl(application, path)
        // The duration comes from the track's 2,000,000 µs.
        assertEquals(2f, player.duration)
        player.progress = 1.5f
        assertEquals(1.5f, player.progress)
        player.start()
        player.stop()
        // Starting configures the decoder once, with the track's 8 × 4 size.
        assertEquals(listOf("8x4"), configured)
        resetPeer(player)
    }

    @Test
    fun straightCurveLengthIsItsLength() {
        // The points (0,0,0), (2,1,0), (4,2,0) and (6,3,0) lie evenly on one line, so the curve is
        // the segment to (6,3,0), of length √(36 + 9) = √45 ≈ 6.708.
        val points = (0..3).map { WorldCoordinate(it * 2.0, it * 1.0, 0.0) }
        val curve = BezierCubic3D(0, points[0], points[1], points[2], points[3])
        assertEquals(Math.sqrt(45.0), curve.getLength().toDouble(), 1e-3)
    }
}
