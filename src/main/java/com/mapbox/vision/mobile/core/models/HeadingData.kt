package com.mapbox.vision.mobile.core.models

import androidx.annotation.Keep

/**
 * Information about device heading.
 * @property trueHeading Heading relative to true north (0.0 = north, 90.0 = east etc.)
 * @property geomagneticHeading Heading relative to magnetic north.
 * @property geomagneticRawValues Raw geomagnetic sensor values.
 * @property timestamp Data timestamp.
 */
@Keep
class HeadingData(
        val trueHeading: Float,
        val geomagneticHeading: Float,
        val geomagneticRawValues: FloatArray,
        val timestamp: Long
)
