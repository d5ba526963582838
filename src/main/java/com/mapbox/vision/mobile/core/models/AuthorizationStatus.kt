package com.mapbox.vision.mobile.core.models

import androidx.annotation.Keep

/**
 * Values of this enumeration represent current authorization status.
 */
@Keep
enum class AuthorizationStatus {
    /**
     * Reordering or inserting entries changes the ordinal of entries after it.
     */
    AuthUnknown,
    NotAuthorized,
    Authorized
}
