package com.mapbox.vision.mobile.core.platform

import android.app.Application
import android.content.Context
import com.mapbox.vision.mobile.core.utils.extentions.inTransaction
import java.util.concurrent.TimeUnit

/**
 * Key value storage with timestamp validation
 * Used by C++ side
 */
internal interface KeyValueStorage {
    /**
     * Reads data by key
     *
     * @param key id that has been written
     * @return value that has been written
     */
    fun readByKey(key: String): String

    /**
     * Writes data by key
     *
     * @param key id to store
     * @param value
     * @param expirationSeconds data expiration
     */
    fun writeByKey(key: String, value: String, expirationSeconds: Long)

    /**
     * Writes data by key
     *
     * @param key id to store
     * @param value
     */
    fun writeByKey(key: String, value: String)


    class Impl(application: Application) : KeyValueStorage {
        companion object {
            private const val PREFS = "mapbox_platform"
        }

        private val prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        private fun timestampKeyName(keyName: String) = keyName + "_timestamp"

        // A missing timestamp reads as Long.MAX_VALUE, so a value written with no expiry never
        // expires. An expired value is deleted on read and returns "".
        override fun readByKey(key: String) = (prefs.getString(key, "") ?: "").let { value ->
            if (prefs.getLong(timestampKeyName(key), Long.MAX_VALUE) > System.currentTimeMillis()) {
                value
            } else {
                prefs.inTransaction {
                    remove(key)
                    remove(timestampKeyName(key))
                }
                ""
            }

        }

        override fun writeByKey(key: String, value: String) {
            // This leaves any earlier timestamp for the key alone, so the new value keeps the old
            // expiry.
            prefs.inTransaction {
                putString(key, value)
            }
        }

        override fun writeByKey(key: String, value: String, expirationSeconds: Long) {
            prefs.inTransaction {
                putString(key, value)
                // The expiry is stored as an absolute time in milliseconds. For example, now =
                // 1,000,000 ms with 60 s stores 1,060,000.
                putLong(timestampKeyName(key), System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expirationSeconds))
            }
        }
    }
}
