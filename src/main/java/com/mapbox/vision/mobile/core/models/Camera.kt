package com.mapbox.vision.mobile.core.models

import androidx.annotation.Keep

/**
 * Structure used to describe current information about camera.
 * @property frameWidth Camera frame width.
 * @property frameHeight Camera frame height.
 * @property fieldOfView Camera field of view.
 * @property aspectRatio Camera aspect ratio (frame width / frame height).
 * @property roll Camera roll in degrees.
 * @property pitch Camera pitch in degrees.
 * @property yaw Camera yaw in degrees.
 * @property isCalibrated Flag indicating if camera is already calibrated.
 * @property calibrationProgress Current camera calibration progress (0.0f - 1.0f).
 * @property height Camera height above ground in meters.
 */
@Keep
class Camera(
    val frameWidth: Int,
    val frameHeight: Int,
    val fieldOfView: Float,
    val aspectRatio: Float,
    val roll: Float,
    val pitch: Float,
    val yaw: Float,
    val height: Float,
    val isCalibrated: Boolean,
    val calibrationProgress: Float
)
