package com.mapbox.vision.mobile.core.models

/**
 * Frame statistics.
 * @property segmentationDetectionFps Rate in FPS of classification framework processing.
 * @property coreUpdateFps Rate in FPS of core processing.
 */
data class FrameStatistics(
    val segmentationDetectionFps: Float,
    val coreUpdateFps: Float
)
