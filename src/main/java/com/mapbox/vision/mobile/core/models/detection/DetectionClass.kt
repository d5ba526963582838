/*
 * Enumerates the six object kinds a Detection can be labelled as.
 */
package com.mapbox.vision.mobile.core.models.detection

/**
 * Detection class model.
 */
enum class DetectionClass {
    Car,
    Bicycle,
    Person,
    TrafficLight,
    TrafficSign,
    ConstructionCone
}
