package com.mapbox.vision.mobile.core.utils.preferences

import android.content.SharedPreferences

/**
 * A typed value kept in [SharedPreferences] under one key.
 */
object Preference {

    /**
     * Reads and writes values of type [T] in [SharedPreferences].
     */
    interface Adapter<T> {
        /**
         * Reads the value under [key], or [default] when there is none.
         */
        fun get(key: String, sharedPreferences: SharedPreferences, default: T?): T?

        /**
         * Writes [value] under [key].
         */
        fun set(key: String, value: T, sharedPreferences: SharedPreferences)
    }

    /**
     * A preference that reads as [default] while nothing is stored.
     */
    class Impl<T>(
        private val preferences: SharedPreferences,
        private val key: String,
        private val adapter: Adapter<T>,
        private val default: T
    ) {
        /**
         * The stored value, or the default.
         */
        fun get(): T = adapter.get(key, preferences, default) ?: default

        /**
         * Stores [value].
         */
        fun set(value: T) = adapter.set(key, value, preferences)
    }

    /**
     * A preference that reads as null while nothing is stored.
     */
    class ImplNullable<T>(
        private val preferences: SharedPreferences,
        private val key: String,
        private val adapter: Adapter<T>
    ) {
        /**
         * The stored value, or null.
         */
        fun get(): T? = adapter.get(key, preferences, null)

        /**
         * Stores [value].
         */
        fun set(value: T) = adapter.set(key, value, preferences)
    }
}
