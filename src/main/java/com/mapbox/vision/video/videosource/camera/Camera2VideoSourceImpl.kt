/*
 * Streams the first back-facing camera at 1280 x 720 to two targets at once. One is a RenderScript
 * YUV allocation whose images are turned into RGBA and sent to the listener. The other is a
 * SurfaceTexture in a private EGL context whose texture ids go to the recorder. attach starts a
 * camera thread and posts open to it, so set-up, capture callbacks, frame conversion and display
 * changes all run on that one thread. detach posts the teardown to the same thread, where it runs
 * before the thread ends.
 */
package com.mapbox.vision.video.videosource.camera

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.Type
import android.view.Display
import android.view.Surface
import com.mapbox.vision.gl.EglCore
import com.mapbox.vision.gl.OffscreenSurface
import com.mapbox.vision.mobile.core.models.CameraParameters
import com.mapbox.vision.mobile.core.models.frame.ImageFormat
import com.mapbox.vision.mobile.core.models.frame.ImageSize
import com.mapbox.vision.video.videosource.VideoSource
import com.mapbox.vision.video.videosource.VideoSourceListener
import com.mapbox.vision.video.videosource.recording.Camera2VideoSourceRecorderImpl

/**
 * The device's back camera, through Camera2, at [WIDTH] x [HEIGHT]. Its images become RGBA
 * frames through [ScriptC_yuv_to_flip_rgb]; it also draws them into an external texture in an
 * EGL context of its own and hands that context, the orientation and each texture to [recorder].
 */
internal class Camera2VideoSourceImpl(
    private val application: Application,
    private val recorder: Camera2VideoSourceRecorderImpl
) : VideoSource, DisplayManager.DisplayListener {

    private val cameraManager = application.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val displayManager = application.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var sensorOrientation = 0

    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var eglCore: EglCore? = null
    private var offscreenSurface: OffscreenSurface? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var renderScript: RenderScript? = null
    private var yuvAllocation: Allocation? = null
    private var rgbaAllocation: Allocation? = null
    private var script: ScriptC_yuv_to_flip_rgb? = null
    /**
     * One array is reused for every frame, so a listener that keeps it will see it overwritten by
     * the next frame.
     */
    private val rgba = ByteArray(WIDTH * HEIGHT * ImageFormat.RGBA.channelsNum)

    override fun attach(videoSourceListener: VideoSourceListener) {
        val cameraThread = HandlerThread("CameraThread").apply { start() }
        thread = cameraThread
        // open runs on the camera thread, where the GL context is made current and where every
        // later callback arrives.
        handler = Handler(cameraThread.looper).apply { post { open(videoSourceListener, this) } }
        // Display events come through the same handler, so orientation changes are handled in turn
        // with the camera work.
        displayManager.registerDisplayListener(this, handler)
    }

    override fun detach() {
        displayManager.unregisterDisplayListener(this)
        // Objects are released in dependency order: the session before the device, the
        // RenderScript objects before their context, and the surface before the EGL context.
        handler?.post {
            session?.close()
            camera?.close()
            surfaceTexture?.release()
            listOf(yuvAllocation, rgbaAllocation, script).forEach { it?.destroy() }
            renderScript?.destroy()
            offscreenSurface?.release()
            eglCore?.release()
        }
        thread?.quitSafely()
        thread = null
        handler = null
    }

    @SuppressLint("MissingPermission")
    private fun open(listener: VideoSourceListener, handler: Handler) {
        // Without a back-facing camera, open returns early and no parameters or frames are sent.
        val cameraId = cameraManager.cameraIdList.firstOrNull {
            cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_BACK
        } ?: return
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val focalMm = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull() ?: 0f
        val sensorMm = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        // Focal length in pixels is the focal length in millimetres over the sensor size in
        // millimetres, times the image size. For example, 4 mm on a 5.6 mm wide sensor gives 4 /
        // 5.6 * 1280 ≈ 914. It is 0 when the sensor size is unknown.
        listener.onNewCameraParameters(
            CameraParameters(
                WIDTH, HEIGHT,
                sensorMm?.let { focalMm / it.width * WIDTH } ?: 0f,
                sensorMm?.let { focalMm / it.height * HEIGHT } ?: 0f
            )
        )

        val core = EglCore().also { eglCore = it }
        // GL calls need a current context; a 1 x 1 pbuffer gives one without a window.
        offscreenSurface = OffscreenSurface(core, 1, 1).apply { makeCurrent() }
        val texture = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        val cameraTexture = SurfaceTexture(texture).apply {
            setDefaultBufferSize(WIDTH, HEIGHT)
            setOnFrameAvailableListener({
                // Loads the newest camera image into the texture; this listener runs on the camera
                // thread, where the context is current.
                it.updateTexImage()
                recorder.onNewCameraTex(texture)
            }, handler)
        }
        surfaceTexture = cameraTexture
        // Skipped only when eglContext is null; a context that could not be made is passed as
        // EGL_NO_CONTEXT.
        core.eglContext?.let { recorder.onEglCorePrepared(it, orientation()) }

        val rs = RenderScript.create(application).also { renderScript = it }
        val yuvType = Type.Builder(rs, Element.YUV(rs)).setX(WIDTH).setY(HEIGHT)
            .setYuvFormat(android.graphics.ImageFormat.YUV_420_888).create()
        // USAGE_IO_INPUT gives the allocation a Surface that the camera can write YUV images into.
        val yuv = Allocation.createTyped(rs, yuvType, Allocation.USAGE_SCRIPT or Allocation.USAGE_IO_INPUT)
        yuvAllocation = yuv
        rgbaAllocation = Allocation.createTyped(rs, Type.createXY(rs, Element.U8_4(rs), WIDTH, HEIGHT))
        yuv.setOnBufferAvailableListener { onImage(it, rs, listener) }

        // Each repeating capture feeds both the texture and the YUV allocation.
        val surfaces = listOfNotNull(Surface(cameraTexture), yuv.surface)
        cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                camera = device
                @Suppress("DEPRECATION")
                device.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(captureSession: CameraCaptureSession) {
                        session = captureSession
                        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                        surfaces.forEach { request.addTarget(it) }
                        captureSession.setRepeatingRequest(request.build(), null, handler)
                    }

                    override fun onConfigureFailed(captureSession: CameraCaptureSession) {}
                }, handler)
            }

            override fun onDisconnected(device: CameraDevice) = device.close()

            override fun onError(device: CameraDevice, error: Int) = device.close()
        }, handler)
    }

    private fun onImage(yuv: Allocation, rs: RenderScript, listener: VideoSourceListener) {
        yuv.ioReceive()
        // The script is made on the first image and bound to the YUV allocation, then reused for
        // every later frame.
        val convert = script ?: ScriptC_yuv_to_flip_rgb(rs).apply {
            set_inImage(yuv)
            set_inWidth(WIDTH)
            set_inHeight(HEIGHT)
        }.also { script = it }
        convert.forEach_convert_with_flip_both(rgbaAllocation)
        // rgbaAllocation is set in open before this listener is registered.
        rgbaAllocation!!.copyTo(rgba)
        listener.onNewFrame(
            VideoSourceListener.FrameHolder.ByteArrayHolder(rgba), ImageFormat.RGBA, ImageSize(WIDTH, HEIGHT)
        )
    }

    /**
     * The camera image's turn against the display, in degrees.
     */
    private fun orientation(): Int {
        val rotation = displayManager.getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: Surface.ROTATION_0
        // Rotation is a count of quarter turns from 0 to 3; adding 360 keeps the result
        // non-negative. A sensor at 90 with ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
        return (sensorOrientation - rotation * 90 + 360) % 360
    }

    override fun onDisplayChanged(displayId: Int) {
        // The recorder gets the recomputed orientation on every display change, even when the
        // rotation has not changed.
        recorder.onOrientationChanged(orientation())
    }

    override fun onDisplayAdded(displayId: Int) {}

    override fun onDisplayRemoved(displayId: Int) {}

    companion object {
        /**
         * Shared by the capture buffers, the texture, both allocations, the RGBA array and the
         * reported frame size.
         */
        const val WIDTH = 1280
        const val HEIGHT = 720
    }
}
