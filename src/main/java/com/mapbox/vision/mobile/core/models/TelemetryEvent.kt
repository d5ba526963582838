package com.mapbox.vision.mobile.core.models

import androidx.annotation.Keep

/**
 * Event referring to some telemetry values.
 * @property eventName User defined event name.
 */
@Keep
class TelemetryEvent(val eventName: String) {
    /**
     * mutableMapOf keeps insertion order; each key holds one value.
     */
    private val properties: MutableMap<String, Any> = mutableMapOf()

    /**
     *  Creates new property associated with this event.
     *
     *  @property key Property key.
     *  @property value Property value.
     */
    fun addProperty(key: String, value: Any) {
        // Adding an existing key replaces its earlier value.
        properties[key] = value
    }

    /**
     *  Retrieves property of associated with this event.
     *
     *  @property key Property key.
     *
     *  @return Property value.
     */
    fun getProperty(key: String): Any? {
        // Null only for keys never added, since stored values are non-null.
        return properties[key]
    }

    /**
     * Standard keys for addProperty; any other string key is accepted too.
     */
    companion object {
        const val CREATED = "created"
        const val VEHICLE_LON = "vehicle_lon"
        const val VEHICLE_LAT = "vehicle_lat"
        const val OBJECT_LON = "object_lon"
        const val OBJECT_LAT = "object_lat"
        const val OBJECT_POS_HEIGHT = "object_pos_height"
        const val OBJECT_HEIGHT = "object_size_height"
        const val OBJECT_WIDTH = "object_size_width"
        const val CLASS = "class"
        const val SIGN_VALUE = "sign_value"
        const val DISTANCE_FROM_CAMERA = "distance_from_camera"
    }

}
