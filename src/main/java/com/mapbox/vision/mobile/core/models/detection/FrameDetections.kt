package com.mapbox.vision.mobile.core.models.detection

import com.mapbox.vision.mobile.core.models.frame.Frame

/**
 * FrameDetections represents detections on frame.
 * @param frame camera frame on which detections were calculated
 * @param detections array of detections
 */
class FrameDetections(
    val frame: Frame,
    val detections: Array<Detection>
)
