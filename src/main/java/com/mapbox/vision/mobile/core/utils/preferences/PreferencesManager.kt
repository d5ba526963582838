package com.mapbox.vision.mobile.core.utils.preferences

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.Delegates

class PreferencesManager(val preferences: SharedPreferences) {

    /**
     * The adapter is resolved from T only when the caller omits it; the default must always be
     * passed here.
     */
    inline fun <reified T : Any> get(
        key: String,
        adapter: Preference.Adapter<T> = provideAdapter(),
        default: T
    ): Preference.Impl<T> {
        return Preference.Impl(preferences, key, adapter, default)
    }

    inline fun <reified T> getNullable(
        key: String,
        adapter: Preference.Adapter<T> = provideAdapter()
    ): Preference.ImplNullable<T> {
        return Preference.ImplNullable(preferences, key, adapter)
    }

    // Only String preferences have a default value and an adapter.
    inline fun <reified T> getDefault(): T = when (T::class) {
        String::class -> DEFAULT_STRING as T
        else -> TODO("${T::class} is not supported")
    }

    inline fun <reified T> provideAdapter(): Preference.Adapter<T> = when (T::class) {
        String::class -> StringAdapter as Preference.Adapter<T>
        else -> TODO("${T::class} is not supported")
    }

    companion object {
        const val DEFAULT_STRING = ""

        /**
         * Shared by all instances; reading it before assignment throws IllegalStateException.
         */
        var appContext: Context by Delegates.notNull()

    }

}
