package com.mapbox.vision.mobile.core.models.detection

import android.graphics.RectF

/**
 * Detection represents object detected on frame.
 * @param boundingBox bounding box of the detected object
 * @param detectionClass detection class
 * @param confidence detection confidence
 */
data class Detection(
    val boundingBox: RectF,
    val detectionClass: DetectionClass,
    val confidence: Double
)
