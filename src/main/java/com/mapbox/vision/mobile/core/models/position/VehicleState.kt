package com.mapbox.vision.mobile.core.models.position

/**
 * Vehicle state.
 * @param geoLocation vehicle geographical position and azimuth
 * @param speed vehicle speed.
 */
data class VehicleState(val geoLocation: GeoLocation, val speed: Float)
