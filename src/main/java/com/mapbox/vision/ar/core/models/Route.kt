package com.mapbox.vision.ar.core.models

/**
 * Represents the route to be displayed in AR.
 * @param points Array of [RoutePoint]s with geo coordinates.
 * @param eta Estimated Time of Arrival.
 * @param sourceStreetName Name of source street.
 * @param destinationStreetName Name of destination street.
 */
class Route(
    val points: Array<RoutePoint>,
    val eta: Float,
    val sourceStreetName: String = "",
    val destinationStreetName: String = ""
)
