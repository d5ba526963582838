package com.mapbox.vision.manager

import com.mapbox.vision.view.VisionView

/**
 * A vision session that a [VisionView] or the AR layer can be attached to.
 */
interface BaseVisionManager {

    /**
     * Shows this session in [visionView].
     */
    fun attachView(visionView: VisionView)

    /**
     * The address of the core's vision module, for the AR layer.
     */
    fun getModulePtr(): Long
}
