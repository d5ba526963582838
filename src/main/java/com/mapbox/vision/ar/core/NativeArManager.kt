/*
 * Wraps a native AR engine behind external methods, with a native handle kept in peer. Building an
 * instance loads the vision-ar-wrapper library and then calls native initialize().
 */
package com.mapbox.vision.ar.core

import com.mapbox.vision.ar.core.models.Route
import com.mapbox.vision.ar.view.gl.VisionArView

internal class NativeArManager {

    // nativePtr, declared before init so that its initializer can't reset what initialize() set
    @Suppress("unused")
    private var peer: Long = 0

    init {
        // The library must load first, because initialize() is external and cannot be linked to
        // native code until then.
        loadLibrary()
        initialize()
    }

    external fun create(
        visionManagerPtr: Long,
        visionArEventsListener: VisionArEventsListener,
        varreResourcesPath: String
    )

    external fun destroy()

    private external fun initialize()

    protected external fun finalize()

    external fun attachView(visionArView: VisionArView)

    external fun setLaneLength(laneLength: Double)

    external fun setFenceVisibilityDistance(distance: Double)

    external fun setRoute(route: Route?)

    companion object {

        fun loadLibrary() {
            System.loadLibrary("vision-ar-wrapper")
        }
    }
}
