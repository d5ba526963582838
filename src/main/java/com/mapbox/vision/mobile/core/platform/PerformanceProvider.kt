package com.mapbox.vision.mobile.core.platform

/**
 * Device performance information for the core. Handed to the core when it is initialized.
 */
internal interface PerformanceProvider {

    /**
     * Default implementation of PerformanceProvider.
     */
    class Impl : PerformanceProvider
}
