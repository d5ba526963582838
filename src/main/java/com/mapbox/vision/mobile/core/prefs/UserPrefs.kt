/*
 * Declares a preference model with two nullable string preferences, userId and visionVersion. Impl
 * binds each one to its storage key through nullablePreference and StringAdapter.
 */
package com.mapbox.vision.mobile.core.prefs

import com.mapbox.vision.mobile.core.utils.preferences.Preference
import com.mapbox.vision.mobile.core.utils.preferences.PreferenceModel
import com.mapbox.vision.mobile.core.utils.preferences.StringAdapter

/**
 * Every preference of this model is stored under the name "user_prefs".
 */
internal abstract class UserPrefs : PreferenceModel(name = "user_prefs") {

    abstract val userId: Preference.ImplNullable<String>

    abstract val visionVersion: Preference.ImplNullable<String>

    /**
     * Impl is a Kotlin object, so there is a single shared instance and each property delegate is
     * created only once.
     */
    object Impl : UserPrefs() {

        override val userId: Preference.ImplNullable<String> by nullablePreference(
            key = "user_id",
            adapter = StringAdapter
        )

        override val visionVersion: Preference.ImplNullable<String> by nullablePreference(
            key = "vision_version",
            adapter = StringAdapter
        )
    }
}
