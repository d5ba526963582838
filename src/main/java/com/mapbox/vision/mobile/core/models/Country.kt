package com.mapbox.vision.mobile.core.models

import androidx.annotation.Keep

/**
 * Values of this enumeration represent different countries.
 */
@Keep
enum class Country {
    /**
     * Reordering or inserting entries changes the ordinal of entries after it.
     */
    Unknown,
    UK,
    USA,
    China,
    Germany,
    Japan,
    Other
}
