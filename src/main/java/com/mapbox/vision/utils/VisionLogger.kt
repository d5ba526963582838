package com.mapbox.vision.utils

import android.util.Log

/**
 * The library's log, written through [Log].
 */
object VisionLogger {

    /**
     * Logs an error [message] under [tag].
     */
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
