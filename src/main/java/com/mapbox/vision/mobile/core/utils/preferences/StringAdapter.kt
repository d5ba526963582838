/*
 * Reads and writes String values in SharedPreferences on behalf of Preference wrappers.
 */
package com.mapbox.vision.mobile.core.utils.preferences

import android.content.SharedPreferences
import com.mapbox.vision.mobile.core.utils.extentions.inTransaction

object StringAdapter : Preference.Adapter<String> {

    override fun get(
        key: String,
        sharedPreferences: SharedPreferences,
        default: String?
    ): String? {
        // Returns the given default, which may be null, when the key is absent.
        return sharedPreferences.getString(key, default)
    }

    override fun set(
        key: String,
        value: String,
        sharedPreferences: SharedPreferences
    ) {
        // putString runs on a SharedPreferences.Editor inside the inTransaction block.
        sharedPreferences.inTransaction {
            putString(key, value)
        }
    }
}
