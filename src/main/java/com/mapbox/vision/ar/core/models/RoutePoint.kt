package com.mapbox.vision.ar.core.models

import com.mapbox.vision.mobile.core.models.position.GeoCoordinate

/**
 * Represents point on the route with [GeoCoordinate] and its [maneuverType].
 */
data class RoutePoint(val coordinate: GeoCoordinate, val maneuverType: ManeuverType = ManeuverType.None)
