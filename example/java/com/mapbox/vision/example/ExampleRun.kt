package com.mapbox.vision.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Runs [ExampleActivity] from create to destroy with Robolectric as the Android host.
 * Not a test: it checks nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        Robolectric.buildActivity(ExampleActivity::class.java).setup().destroy()
    }
}
