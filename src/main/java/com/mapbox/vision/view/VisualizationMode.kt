package com.mapbox.vision.view

import androidx.annotation.Keep

/**
 * Enum that defines type of data to render on screen(segmentation background, detection masks, lane mask).
 */
@Keep
enum class VisualizationMode {
    /**
     * Native code and the XML attribute use ordinals, so keep this order.
     */
    Clear,
    Segmentation,
    Detection,
    LaneDetection
}
