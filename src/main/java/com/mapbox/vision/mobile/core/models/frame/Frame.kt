package com.mapbox.vision.mobile.core.models.frame

/**
 * Frame represents frame from camera with metadata.
 * @param image frame image
 * @param time frame time
 */
class Frame(
    val image: Image,
    val time: Float
)
