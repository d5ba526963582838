package com.mapbox.vision.mobile.core.models.position

/**
 * Vehicle geographical coordinate.
 */
data class GeoCoordinate(val latitude: Double, val longitude: Double)
