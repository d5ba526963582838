package com.mapbox.vision.mobile.core.platform

/**
 * File system access for the core. Handed to the core when it is initialized.
 */
internal interface FileSystem {

    /**
     * Default implementation of FileSystem.
     */
    class Impl : FileSystem
}
