package com.mapbox.vision.mobile.core.models

import androidx.annotation.Keep

/**
 * Video clip is part of video related to some event.
 * @property startSeconds Clip start time in seconds.
 * @property endSeconds Clip end time in seconds.
 * @property path Path to video file.
 */
@Keep
data class VideoClip(
    val startSeconds: Float,
    val endSeconds: Float,
    val path: String
)
