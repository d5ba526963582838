package com.mapbox.vision.mobile.core.models

import androidx.annotation.Keep

/**
 * Values of this enumeration represent service/settings status.
 */
@Keep
enum class Status {
    /**
     * Reordering or inserting entries changes the ordinal of entries after it.
     */
    Unknown,
    Enabled,
    Disabled
}
