package com.mapbox.vision.mobile.core.base

/**
 * Receives location fixes.
 */
internal interface LocationEngineListener {

    /**
     * A location fix; speed in m/s, bearing in degrees, timestamp in milliseconds.
     */
    fun setLocation(latitude: Double, longitude: Double, speed: Float, altitude: Float,
                    horizontalAccuracy: Float, verticalAccuracy: Float, bearing: Float,
                    timestamp: Long)
}
