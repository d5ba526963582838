/*
 * Runs a complete vision session on synthetic frames, with an AR route layered over it. onCreate
 * stacks a VisionView and a VisionArView and creates VisionManager on the in-class video source,
 * which hands over camera parameters as soon as it is attached. It then starts the session,
 * creates the AR layer on that session and sets a two-point route, before pushing three frames and
 * converting one world point to a pixel. onDestroy tears the pieces down in reverse order.
 */
package com.mapbox.vision.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.mapbox.vision.VisionManager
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
import com.mapbox.vision.mobile.core.models.position.GeoCoordinate
import com.mapbox.vision.mobile.core.models.position.VehicleState
import com.mapbox.vision.mobile.core.models.world.WorldCoordinate
import com.mapbox.vision.video.videosource.VideoSource
import com.mapbox.vision.video.videosource.VideoSourceListener
import com.mapbox.vision.view.VisionView

/**
 * Shows a vision session with an AR route on frames that the app makes itself.
 */
class ExampleActivity : Activity() {

    /**
     * The app's own frames: a few generated RGBA gradients with their camera parameters.
     */
    private val videoSource = object : VideoSource {
        // Null before attach and after detach; frames pushed in either state are dropped by the
        // safe call.
        private var listener: VideoSourceListener? = null

        override fun attach(videoSourceListener: VideoSourceListener) {
            listener = videoSourceListener
            // Camera parameters go out the moment a listener attaches, so the session knows the
            // frame size before any frame arrives.
            videoSourceListener.onNewCameraParameters(CameraParameters(WIDTH, HEIGHT, 280f, 280f))
        }

        override fun detach() {
            listener = null
        }

        fun pushFrames(count: Int) = repeat(count) { frame ->
            val pixels = ByteArray(WIDTH * HEIGHT * 4) { (it / 4 % WIDTH + frame * 40).toByte() }
            listener?.onNewFrame(
                VideoSourceListener.FrameHolder.ByteArrayHolder(pixels), ImageFormat.RGBA, ImageSize(WIDTH, HEIGHT)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val visionView = VisionView(this)
        val arView = VisionArView(this)
        setContentView(FrameLayout(this).apply {
            addView(visionView)
            addView(arView)
        })
        // create attaches videoSource at once and destroys any earlier session, so it must come
        // before setVisionManager, start and any other call that needs a created session.
        VisionManager.create(application, videoSource)
        visionView.setVisionManager(VisionManager)
        VisionManager.start(object : VisionEventsListener {
            override fun onCameraUpdated(camera: Camera) {
                println("Camera: ${camera.frameWidth}x${camera.frameHeight}, field of view ${camera.fieldOfView}°, " +
                    "calibrated ${camera.isCalibrated}")
            }

            override fun onVehicleStateUpdated(vehicleState: VehicleState) {
                println("Vehicle: ${vehicleState.geoLocation}, ${vehicleState.speed} m/s")
            }
        })

        // The AR layer reads VisionManager's module pointer, so it can only be created after
        // VisionManager.create.
        VisionArManager.create(VisionManager, arListener)
        arView.setArManager(VisionArManager)
        VisionArManager.setRoute(
            Route(arrayOf(RoutePoint(GeoCoordinate(52.5200, 13.4050)), RoutePoint(GeoCoordinate(52.5210, 13.4070))), 90f)
        )

        // The frames go to the session synchronously on this thread, after start.
        videoSource.pushFrames(3)
        val point = WorldCoordinate(10.0, 1.0, 0.0)
        // The conversion can return null, which is then printed as is.
        println("worldToPixel($point) = ${VisionManager.worldToPixel(point)}")
    }

    override fun onDestroy() {
        // AR was built on VisionManager's module, so it is destroyed first; then the session is
        // stopped and freed.
        VisionArManager.destroy()
        VisionManager.stop()
        VisionManager.destroy()
        super.onDestroy()
    }

    /**
     * VisionArManager holds this listener only weakly; as a field it stays reachable while the
     * activity lives. It is initialised at construction, before onCreate runs.
     */
    private val arListener = object : VisionArEventsListener {
        override fun onRouteUpdated(route: Route) {
            println("Route: ${route.points.joinToString { it.coordinate.toString() }}, eta ${route.eta} s")
        }
    }

    companion object {
        private const val WIDTH = 320
        private const val HEIGHT = 240
    }
}
