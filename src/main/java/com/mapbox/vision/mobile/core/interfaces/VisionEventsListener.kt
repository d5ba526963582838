package com.mapbox.vision.mobile.core.interfaces

import com.mapbox.vision.mobile.core.models.Camera
import com.mapbox.vision.mobile.core.models.position.VehicleState

/**
 * Receives the events of a vision session. Every callback has an empty default body, so
 * implementers override only the events they need.
 */
interface VisionEventsListener {

    /**
     * The camera, as the core has worked it out from the frames and camera parameters.
     */
    fun onCameraUpdated(camera: Camera) {}

    /**
     * The vehicle's position and speed.
     */
    fun onVehicleStateUpdated(vehicleState: VehicleState) {}
}
