/*
 * Gives subclasses property delegates that expose entries of one named SharedPreferences file as
 * Preference wrappers. The file is opened lazily on first use through
 * PreferencesManager.appContext, so that context must be assigned before any delegated property is
 * read. Each read of a delegated property builds a new wrapper over the same preferences.
 */
package com.mapbox.vision.mobile.core.utils.preferences

import android.content.Context
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

abstract class PreferenceModel(
    private val name: String
    , private val mode: Int = Context.MODE_PRIVATE
) {
    val preferencesManager: PreferencesManager by lazy {
        PreferencesManager(
            PreferencesManager.appContext.getSharedPreferences(
                name,
                mode
            )
        )
    }

    /**
     * The default arguments call preferencesManager, which opens the file. They resolve only for
     * String; other types throw NotImplementedError unless both default and adapter are passed.
     */
    inline fun <reified T : Any> preference(
        key: String,
        default: T = preferencesManager.getDefault(),
        adapter: Preference.Adapter<T> = preferencesManager.provideAdapter()
    ) = object :
        ReadOnlyProperty<PreferenceModel, Preference.Impl<T>> {
        override fun getValue(thisRef: PreferenceModel, property: KProperty<*>) =
            Preference.Impl(preferencesManager.preferences, key, adapter, default)

    }

    inline fun <reified T> nullablePreference(
        key: String,
        adapter: Preference.Adapter<T> = preferencesManager.provideAdapter()
    ) = object :
        ReadOnlyProperty<PreferenceModel, Preference.ImplNullable<T>> {
        override fun getValue(thisRef: PreferenceModel, property: KProperty<*>) =
            Preference.ImplNullable(preferencesManager.preferences, key, adapter)

    }
}
