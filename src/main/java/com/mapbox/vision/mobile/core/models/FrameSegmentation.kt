package com.mapbox.vision.mobile.core.models

import androidx.annotation.Keep
import com.mapbox.vision.mobile.core.models.frame.Frame
import com.mapbox.vision.mobile.core.models.frame.Image

/**
 * Frame segmentation wrapper.
 * @property frame A [Frame] object.
 * @property segmentation An [Image] object that contains segmented pixels.
 */
@Keep
class FrameSegmentation(
        val frame: Frame,
        val segmentation: Image
)
