/*
 * Builds the live vision session: a native core fed by a video source, a recorder and device
 * sensors, all held in nullable singleton state. create destroys any earlier session, loads
 * platform services through prepare, builds the core and wires the source's frames and camera
 * parameters into it. start and stop add or remove the sensors around the base class's session
 * calls. destroy unwinds everything and leaves the object ready for a new create. Calls that need
 * a session throw IllegalStateException until create has run.
 */
package com.mapbox.vision

import android.app.Application
import com.mapbox.vision.mobile.core.NativeVisionManager
import com.mapbox.vision.mobile.core.interfaces.VisionEventsListener
import com.mapbox.vision.mobile.core.models.CameraParameters
import com.mapbox.vision.mobile.core.models.frame.ImageFormat
import com.mapbox.vision.mobile.core.models.frame.ImageSize
import com.mapbox.vision.mobile.core.platform.FileSystem
import com.mapbox.vision.mobile.core.platform.MediaInterface
import com.mapbox.vision.mobile.core.platform.PerformanceProvider
import com.mapbox.vision.mobile.core.platform.TelemetryEventManager
import com.mapbox.vision.video.videoprocessor.VideoProcessor
import com.mapbox.vision.video.videosource.VideoSource
import com.mapbox.vision.video.videosource.VideoSourceListener
import com.mapbox.vision.video.videosource.camera.Camera2VideoSourceImpl
import com.mapbox.vision.video.videosource.recording.Camera2VideoSourceRecorderImpl
import com.mapbox.vision.video.videosource.recording.ExternalVideoSourceRecorderImpl
import com.mapbox.vision.video.videosource.recording.VideoRecorder

/**
 * A live vision session on frames from a [VideoSource], with the device's location and motion.
 */
object VisionManager : VisionManagerBase() {

    /**
     * These four fields are set together by create and cleared together by destroy.
     */
    private var nativeVisionManager: NativeVisionManager? = null
    private var videoSource: VideoSource? = null
    private var videoRecorder: VideoRecorder? = null
    private var deviceSensors: DeviceSensors? = null

    /**
     * Exposes the core to the base class, whose calls check it through requireCreated.
     */
    override val core get() = nativeVisionManager

    private val requireManager: NativeVisionManager
        get() = requireCreated(nativeVisionManager)

    /**
     * Creates the session on frames that the app supplies through [videoSource].
     */
    fun create(application: Application, videoSource: VideoSource) {
        // Here one object is both the recorder and a frame listener, so it sees every frame the
        // app pushes.
        val recorder = ExternalVideoSourceRecorderImpl()
        create(application, videoSource, recorder, recorder)
    }

    /**
     * Creates the session on the device's back camera.
     */
    fun create(application: Application) {
        // The camera source gets the recorder itself, so no separate frame listener is passed.
        val recorder = Camera2VideoSourceRecorderImpl(Camera2VideoSourceImpl.WIDTH, Camera2VideoSourceImpl.HEIGHT)
        create(application, Camera2VideoSourceImpl(application, recorder), recorder, null)
    }

    private fun create(
        application: Application,
        source: VideoSource,
        recorder: VideoRecorder,
        recorderListener: VideoSourceListener?
    ) {
        // Tears down any earlier session, so calling create twice replaces the first session
        // instead of leaking it.
        destroy()
        // Loads the native library before NativeVisionManager is built.
        val platform = prepare(application)
        val manager = NativeVisionManager(
            application,
            PerformanceProvider.Impl(),
            TelemetryEventManager.Impl(),
            MediaInterface.Impl(recorder, VideoProcessor.Impl()),
            platform.httpClient,
            platform.keyValueStorage,
            platform.tokensProvider,
            FileSystem.Impl()
        )
        // State is stored before attach, because a source may call back straight away during
        // attach.
        nativeVisionManager = manager
        videoRecorder = recorder
        videoSource = source
        deviceSensors = DeviceSensors(application, manager)
        source.attach(object : VideoSourceListener {
            override fun onNewFrame(
                frameHolder: VideoSourceListener.FrameHolder,
                imageFormat: ImageFormat,
                imageSize: ImageSize
            ) {
                // The frame goes to the core first and then to the recorder listener, if there is
                // one.
                when (frameHolder) {
                    is VideoSourceListener.FrameHolder.ByteArrayHolder -> manager.setFrame(
                        frameHolder.byteArray, imageFormat, imageSize.imageWidth, imageSize.imageHeight
                    )
                    is VideoSourceListener.FrameHolder.ByteBufferHolder -> manager.setFrame(
                        frameHolder.byteBuffer, imageFormat, imageSize.imageWidth, imageSize.imageHeight
                    )
                }
                recorderListener?.onNewFrame(frameHolder, imageFormat, imageSize)
            }

            override fun onNewCameraParameters(cameraParameters: CameraParameters) {
                manager.setCameraParameters(
                    cameraParameters.width, cameraParameters.height,
                    cameraParameters.focalInPixelsX, cameraParameters.focalInPixelsY
                )
                recorderListener?.onNewCameraParameters(cameraParameters)
            }
        })
    }

    /**
     * Starts the session, with the device's location (where permitted) and motion.
     */
    override fun start(visionEventsListener: VisionEventsListener) {
        super.start(visionEventsListener)
        // The sensors start only after the core has started, so their first readings go to a
        // running session.
        deviceSensors?.start()
    }

    override fun stop() {
        // The sensors stop before the core, so no readings arrive at a stopped session.
        deviceSensors?.stop()
        super.stop()
    }

    /**
     * Every step is null-safe, so this also works when no session exists. Detaching the source
     * first stops frames reaching a core that is being freed.
     */
    override fun destroy() {
        deviceSensors?.stop()
        videoSource?.detach()
        videoRecorder?.release()
        super.destroy()
        // Cleared only after super.destroy, which still reads core.
        nativeVisionManager = null
        videoSource = null
        videoRecorder = null
        deviceSensors = null
    }

    /**
     * Records the session to `dir/video.mp4`.
     */
    fun startRecording(dir: String) = requireManager.startRecording(dir)

    /**
     * Stops recording and ends the file.
     */
    fun stopRecording() = requireManager.stopRecording()

    /**
     * Sets the camera's height above the ground in metres.
     */
    fun setCameraHeight(cameraHeight: Float) = requireManager.setCameraHeight(cameraHeight)
}
