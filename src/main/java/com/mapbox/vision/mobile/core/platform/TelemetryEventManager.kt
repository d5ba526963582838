package com.mapbox.vision.mobile.core.platform

/**
 * Telemetry event delivery for the core. Handed to the core when it is initialized.
 */
internal interface TelemetryEventManager {

    /**
     * Default implementation of TelemetryEventManager.
     */
    class Impl : TelemetryEventManager
}
