package com.mapbox.vision.mobile.core.utils.extentions

import android.content.SharedPreferences

/**
 * Opens an editor, runs [block] on it and applies the changes.
 */
inline fun SharedPreferences.inTransaction(block: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.block()
    editor.apply()
}
