/*
 * The kinds of maneuver that a route point can carry for AR navigation.
 */
package com.mapbox.vision.ar.core.models

enum class ManeuverType {
    /**
     * RoutePoint uses this value when no maneuver is given.
     */
    None,
    Turn,
    Depart,
    Arrive,
    Merge,
    OnRamp,
    OffRamp,
    Fork,
    Roundabout,
    RoundaboutExit,
    EndOfRoad,
    NewName,
    Continue,
    Rotary,
    RoundaboutTurn,
    Notification,
    RotaryExit
}
