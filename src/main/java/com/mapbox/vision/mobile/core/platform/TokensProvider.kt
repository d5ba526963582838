package com.mapbox.vision.mobile.core.platform

/**
 * Provides the core with the user's tokens. Handed to the core when it is initialized.
 */
internal interface TokensProvider
