package com.mapbox.vision.mobile.core.models.world

/**
 * A point relative to the camera's position on the ground, in metres.
 * @property x Distance ahead.
 * @property y Distance to the left.
 * @property z Height above the ground.
 */
data class WorldCoordinate(val x: Double, val y: Double, val z: Double)
