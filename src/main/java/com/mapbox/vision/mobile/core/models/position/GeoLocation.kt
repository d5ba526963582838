package com.mapbox.vision.mobile.core.models.position

/**
 * Vehicle geographical location.
 */
data class GeoLocation(val geoCoordinate: GeoCoordinate, val azimuth: Double)
