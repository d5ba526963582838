/*
 * This SurfaceView hands its drawing surface and its lane, fence and quality settings to native
 * rendering code. When it is built, it loads the native library, sets up native state and
 * registers itself for surface callbacks. Every surface change sends the current Surface to native
 * code, and destroying the surface sends null. Pausing, detaching a manager and each visual
 * setting all forward straight to native calls.
 */
package com.mapbox.vision.ar.view.gl

import android.content.Context
import android.util.AttributeSet
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.mapbox.vision.ar.FenceVisualParams
import com.mapbox.vision.ar.LaneVisualParams
import com.mapbox.vision.ar.VisionArManager
import com.mapbox.vision.ar.core.NativeArManager

class VisionArView : SurfaceView, SurfaceHolder.Callback {

    /**
     * Holds a handle used by native code. It is volatile, so a value written on one thread is seen
     * by the others.
     */
    @Volatile
    var peer: Long = 0

    /**
     * The library must load before the external initialize call runs. Native state is set up
     * before the callback is registered, so surface events reach ready native code.
     */
    init {
        NativeArManager.loadLibrary()
        initialize()
        holder.addCallback(this)
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun surfaceCreated(holder: SurfaceHolder?) {

    }

    /**
     * The surface is sent again on each change, including size changes. The width and height are
     * not forwarded.
     */
    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        setSurface(holder?.surface)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        // Null tells the native side that it has no surface to draw on.
        setSurface(null)
    }

    fun onPause() {
        onPauseNative()
    }

    fun onResume() {
    }

    /**
     * Null pauses native rendering. Any other manager attaches this view through the
     * VisionArManager companion, and the passed instance is not used.
     */
    fun setArManager(visionArManager: VisionArManager?) {
        if (visionArManager == null) {
            onPauseNative()
        } else {
            VisionArManager.attachView(this)
        }
    }

    fun setLaneVisualParams(laneVisualParams: LaneVisualParams) {
        setLaneVisualParamsNative(laneVisualParams)
    }

    fun setFenceVisualParams(fenceVisualParams: FenceVisualParams) {
        setFenceVisualParamsNative(fenceVisualParams)
    }

    /**
     * Sets AR quality.
     */
    fun setArQuality(quality: Float) {
        setArQualityNative(quality)
    }

    fun setFenceVisible(visible: Boolean) {
        setFenceVisibleNative(visible)
    }

    fun isFenceVisible(): Boolean {
        return isFenceVisibleNative()
    }

    fun setLaneVisible(visible: Boolean) {
        setLaneVisibleNative(visible)
    }

    fun isLaneVisible(): Boolean {
        return isLaneVisibleNative()
    }

    private external fun initialize()

    protected external fun finalize()

    private external fun setSurface(surface: Surface?)

    private external fun onPauseNative()

    private external fun setLaneVisualParamsNative(laneVisualParams: LaneVisualParams)
    private external fun setFenceVisualParamsNative(fenceVisualParams: FenceVisualParams)
    private external fun setArQualityNative(quality: Float)
    private external fun setFenceVisibleNative(visible: Boolean)
    private external fun isFenceVisibleNative(): Boolean
    private external fun setLaneVisibleNative(visible: Boolean)
    private external fun isLaneVisibleNative(): Boolean
}
