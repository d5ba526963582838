/*
 * Drives VisionManager, VisionReplayManager, VisionArManager and the two views end to end through
 * Robolectric's camera, location, sensor, codec and log shadows. A fake VideoSource keeps the
 * listener that VisionManager attaches and pushes RGBA frames into it. The VisionEventsListener
 * collects every camera and vehicle-state update for the asserts. startLive sets the order most
 * tests need: create with the fake source, send 640 × 480 camera parameters with a 500-pixel focal
 * length, then start. tearDown destroys all three managers after each test, so the next test
 * creates them from scratch.
 */
package com.mapbox.vision

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.util.SizeF
import com.mapbox.vision.ar.VisionArManager
import com.mapbox.vision.ar.core.VisionArEventsListener
import com.mapbox.vision.ar.core.models.Route
import com.mapbox.vision.ar.core.models.RoutePoint
import com.mapbox.vision.ar.view.gl.VisionArView
import com.mapbox.vision.mobile.core.interfaces.VisionEventsListener
import com.mapbox.vision.mobile.core.models.Camera
import com.mapbox.vision.mobile.core.models.CameraParameters
import com.mapbox.vision.mobile.core.models.frame.ImageFormat
import com.mapbox.vision.mobile.core.models.frame.ImageSize
import com.mapbox.vision.mobile.core.models.frame.PixelCoordinate
import com.mapbox.vision.mobile.core.models.position.GeoCoordinate
import com.mapbox.vision.mobile.core.models.position.VehicleState
import com.mapbox.vision.mobile.core.models.world.WorldCoordinate
import com.mapbox.vision.video.videosource.VideoSource
import com.mapbox.vision.video.videosource.VideoSourceListener
import com.mapbox.vision.view.VisionView
import com.mapbox.vision.view.VisualizationMode
import java.io.File
import java.lang.ref.WeakReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class VisionTest {

    private val application: Application = RuntimeEnvironment.getApplication()
    /**
     * Every camera update received, in order; tests assert on the count and on the single entry.
     */
    private val cameras = mutableListOf<Camera>()
    private val states = mutableListOf<VehicleState>()
    private val listener = object : VisionEventsListener {
        override fun onCameraUpdated(camera: Camera) { cameras += camera }
        override fun onVehicleStateUpdated(vehicleState: VehicleState) { states += vehicleState }
    }
    private val source = object : VideoSource {
        // attach sets this and detach clears it, so send works only while a manager holds the
        // source.
        var listener: VideoSourceListener? = null
        override fun attach(videoSourceListener: VideoSourceListener) { listener = videoSourceListener }
        override fun detach() { listener = null }
        fun send(width: Int, height: Int) = listener!!.onNewFrame(
            VideoSourceListener.FrameHolder.ByteArrayHolder(ByteArray(width * height * 4)),
            ImageFormat.RGBA, ImageSize(width, height)
        )
    }

    private fun startLive() {
        VisionManager.create(application, source)
        // The parameters reach the listener before start, so the first frame after start already
        // gives a calibrated camera.
        source.listener!!.onNewCameraParameters(CameraParameters(640, 480, 500f, 500f))
        VisionManager.start(listener)
    }

    @After
    fun tearDown() {
        // The AR manager is destroyed before the VisionManager it was created over.
        VisionArManager.destroy()
        VisionManager.destroy()
        VisionReplayManager.destroy()
    }

    @Test
    fun appFramesBringCameraUpdatesUntilStop() {
        startLive()
        source.send(640, 480)
        val camera = cameras.single()
        assertEquals(listOf(640, 480), listOf(camera.frameWidth, camera.frameHeight))
        // The field of view is 2·atan(half width / focal length) in degrees: 2·atan(320 / 500) ≈
        // 65.2°. The aspect ratio is 640 / 480 ≈ 1.333.
        assertEquals(Math.toDegrees(2 * Math.atan(320.0 / 500)), camera.fieldOfView.toDouble(), 1e-3)
        assertEquals(640f / 480, camera.aspectRatio, 1e-6f)
        assertTrue(camera.isCalibrated)
        VisionManager.stop()
        // A frame sent after stop brings no camera update.
        source.send(640, 480)
        assertEquals(1, cameras.size)
    }

    @Test
    fun deviceCameraSendsItsParametersToTheCore() {
        // A back-facing camera with a 4 mm lens on a 6.4 × 3.6 mm sensor, the only camera the
        // CameraManager lists.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4f))
            set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 3.6f))
        }
        val cameraManager = application.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(cameraManager).addCamera("0", characteristics)
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        // With no source given, create uses the device camera, whose setup runs when CameraThread
        // is idled.
        VisionManager.create(application)
        VisionManager.start(listener)
        idleThread("CameraThread")
        VisionManager.setCameraHeight(1.5f)
        // 1280 x 720 frames with a focal length of 4 / 6.4 * 1280 = 800 pixels.
        assertEquals(PixelCoordinate(560, 360), VisionManager.worldToPixel(WorldCoordinate(10.0, 1.0, 1.5)))
    }

    @Test
    fun locationFixesComeBackAsVehicleStateAndAnchorConversions() {
        // Granted before startLive. The simulated fix is delivered once the main looper is idled.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        startLive()
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5
            longitude = 13.4
            speed = 12f
            bearing = 90f
            time = System.currentTimeMillis()
        }
        val locationManager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one vehicle state, carrying the fix's coordinate, its bearing as azimuth and its
        // speed.
        val state = states.single()
        assertEquals(GeoCoordinate(52.5, 13.4), state.geoLocation.geoCoordinate)
        assertEquals(listOf(90.0, 12.0), listOf(state.geoLocation.azimuth, state.speed.toDouble()))

        // Heading east, a point 10 m ahead lies east of the fix.
        val ahead = VisionManager.worldToGeo(WorldCoordinate(10.0, 0.0, 0.0))!!
        // Moving due east leaves the latitude unchanged and raises the longitude. Converting back
        // gives 10 m forward with no sideways offset.
        assertEquals(52.5, ahead.latitude, 1e-9)
        assertTrue(ahead.longitude > 13.4)
        val back = VisionManager.geoToWorld(ahead)!!
        assertEquals(10.0, back.x, 1e-6)
        assertEquals(0.0, back.y, 1e-6)
    }

    @Test
    fun rotationSensorTurnsTheCamera() {
        val sensorManager = application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Registered before startLive, so the sensor is listed when the manager starts.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensorManager).addSensor(sensor)
        startLive()
        // A quarter turn about the vertical axis.
        val quarterTurn = floatArrayOf(0f, 0f, Math.sqrt(0.5).toFloat(), Math.sqrt(0.5).toFloat())
        // Rotation-vector values are the axis times sin(θ/2), followed by cos(θ/2). With z = w =
        // √0.5 that is θ = 90° about z, which reads back as yaw −90 with no roll or pitch.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, quarterTurn).build())
        // The turn shows up in the camera update that the next frame brings.
        source.send(640, 480)
        val camera = cameras.single()
        assertEquals(listOf(0f, 0f, -90f), listOf(camera.roll, camera.pitch, camera.yaw).map { Math.round(it).toFloat() })
    }

    @Test
    fun groundPointsRoundTripThroughPixels() {
        startLive()
        // With focal length 500 and center (320, 240), a ground point 25 m ahead and 5 along y, at
        // height 1.25, maps to column 320 − 500·5/25 = 220 and row 240 + 500·1.25/25 = 265.
        VisionManager.setCameraHeight(1.25f)
        val pixel = VisionManager.worldToPixel(WorldCoordinate(25.0, 5.0, 0.0))!!
        assertEquals(PixelCoordinate(220, 265), pixel)
        // Mapping that pixel back onto the ground gives the same x and y.
        val world = VisionManager.pixelToWorld(pixel)!!
        assertEquals(25.0, world.x, 1e-9)
        assertEquals(5.0, world.y, 1e-9)
        // A pixel above the horizon sees no ground.
        assertEquals(WorldCoordinate(0.0, 0.0, 0.0), VisionManager.pixelToWorld(PixelCoordinate(320, 100)))
    }

    @Test
    fun fixedRateLimitsProcessedFrames() {
        startLive()
        // At 5 fps the core updates at most once per 200 ms. So 20 frames sent 25 ms apart give at
        // most seconds × 5 + 1 camera updates over the measured time.
        VisionManager.setFixedFps(5f)
        val started = System.nanoTime()
        repeat(20) {
            source.send(64, 48)
            Thread.sleep(25)
        }
        val seconds = (System.nanoTime() - started) / 1e9
        assertTrue(cameras.size in 1..(seconds * 5).toInt() + 1)
        val statistics = VisionManager.getFrameStatistics()
        // The core's update rate must be positive and below the rate frames were sent, 20 per
        // elapsed second. Core time must count at least the elapsed time.
        assertTrue(statistics.coreUpdateFps > 0 && statistics.coreUpdateFps < 20 / seconds)
        assertTrue(VisionManager.getCoreTimeSeconds() >= seconds)
    }

    @Test
    fun recordingStartsAndEndsTheAppSourceEncoder() {
        val configured = mutableListOf<String>()
        addCodec(configured)
        startLive()
        val dir = File(application.cacheDir, "session")
        // A recording started after camera parameters have arrived configures a 640x480 encoder at
        // once, without waiting for a frame, and writes video.mp4 inside the given directory.
        VisionManager.startRecording(dir.absolutePath)
        idleThread("RecorderThread")
        assertEquals(listOf("640x480"), configured)
        assertTrue(File(dir, "video.mp4").exists())
        VisionManager.stopRecording()
        // After stop, a frame of a new size sets up no further encoder.
        source.send(320, 240)
        idleThread("RecorderThread")
        assertEquals(listOf("640x480"), configured)
    }

    @Test
    fun replayPlaysTheRecordedVideo() {
        val dir = File(application.cacheDir, "recorded")
        // Replay reads video.mp4 inside the given directory, so the track is registered at that
        // path.
        addVideo(File(dir, "video.mp4").absolutePath)
        val configured = mutableListOf<String>()
        addCodec(configured, encoder = false)
        VisionReplayManager.create(application, dir.absolutePath)
        // The duration comes from the 2 s track, and a progress of 1 s reads back as set.
        assertEquals(2f, VisionReplayManager.getDuration())
        VisionReplayManager.setProgress(1f)
        assertEquals(1f, VisionReplayManager.getProgress())
        VisionReplayManager.start(listener)
        VisionReplayManager.stop()
        // Start and stop configure the decoder once, at the track's 8x4 size.
        assertEquals(listOf("8x4"), configured)
    }

    @Test
    fun visionViewTakesModeAndManager() {
        // The attribute value detection selects VisualizationMode.Detection, and the view logs the
        // mode it passes to the core.
        val attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.visualization_mode, "detection").build()
        val view = VisionView(application, attributes)
        VisionManager.create(application, source)
        assertEquals(VisualizationMode.Detection, view.visualizationMode)
        assertTrue(coreLog("VisionView").last().endsWith("mode=2"))
        view.setVisionManager(VisionManager)
        // Attaching logs the manager's module pointer in hex, and passing null pauses the view.
        assertTrue(coreLog("VisionView").last().endsWith("attached to vision manager 0x%x".format(VisionManager.getModulePtr())))
        view.setVisionManager(null)
        assertTrue(coreLog("VisionView").last().endsWith("paused"))

        // A view that nothing holds frees its native side when it is collected.
        VisionView(application)
        // Up to 50 rounds of collection and finalization, stopping once the Freed line appears. A
        // count of 0 makes each check return without waiting.
        repeat(50) { if (coreLog("Freed VisionView", 0).isEmpty()) { System.gc(); System.runFinalization() } }
        assertTrue(coreLog("Freed VisionView").isNotEmpty())
    }

    /**
     * Builds the listener inside its own function so that no local variable in the test keeps it
     * reachable. The test holds it only through the returned WeakReference.
     */
    private fun createArWithListener(routes: MutableList<Route>): WeakReference<VisionArEventsListener> {
        val arListener = object : VisionArEventsListener {
            override fun onRouteUpdated(route: Route) { routes += route }
        }
        VisionArManager.create(VisionManager, arListener)
        return WeakReference(arListener)
    }

    @Test
    fun arRouteReachesTheListenerWhileItIsReachable() {
        VisionManager.create(application, source)
        val routes = mutableListOf<Route>()
        val route = Route(arrayOf(RoutePoint(GeoCoordinate(52.5, 13.4))), 60f)
        val arListener = object : VisionArEventsListener {
            override fun onRouteUpdated(route: Route) { routes += route }
        }
        VisionArManager.create(VisionManager, arListener)
        VisionArManager.setRoute(route)
        // The listener receives the route as the same instance that was set.
        assertTrue(routes.single() === route)

        routes.clear()
        val weak = createArWithListener(routes)
        // Up to 50 collections, 10 ms apart, until the listener is gone. That it can be collected
        // shows the AR manager does not keep it reachable.
        repeat(50) { if (weak.get() != null) { System.gc(); Thread.sleep(10) } }
        assertNull(weak.get())
        // A route set after the listener is collected reaches no listener.
        VisionArManager.setRoute(route)
        assertEquals(emptyList<Route>(), routes)

        // The AR view starts with both fence and lane visible, and hiding the fence leaves the
        // lane on.
        val view = VisionArView(application)
        view.setArManager(VisionArManager)
        assertTrue(view.isFenceVisible() && view.isLaneVisible())
        view.setFenceVisible(false)
        assertFalse(view.isFenceVisible())
        assertTrue(view.isLaneVisible())
    }
}
