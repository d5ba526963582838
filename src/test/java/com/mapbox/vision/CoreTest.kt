/*
 * Runs the core's Kotlin helpers under Robolectric, with setUp giving PreferencesManager the
 * application context before each test. The tests cover AR fence axes, timed key-value storage,
 * account ids and hourly tokens, string prefs, copying resources once per version, the support
 * check, telemetry properties and image byte sizes. The preference store carries over between the
 * steps of a test, so a test sets the stored vision version again before each step that must copy
 * resources.
 */
package com.mapbox.vision

import android.app.Application
import android.os.Looper
import com.mapbox.vision.ar.core.models.ArFence
import com.mapbox.vision.mobile.core.account.AccountManager
import com.mapbox.vision.mobile.core.models.BezierCubic3D
import com.mapbox.vision.mobile.core.models.TelemetryEvent
import com.mapbox.vision.mobile.core.models.frame.Image
import com.mapbox.vision.mobile.core.models.frame.ImageFormat
import com.mapbox.vision.mobile.core.models.frame.ImageSize
import com.mapbox.vision.mobile.core.models.world.WorldCoordinate
import com.mapbox.vision.mobile.core.platform.KeyValueStorage
import com.mapbox.vision.mobile.core.prefs.UserPrefs
import com.mapbox.vision.mobile.core.utils.SystemInfoUtils
import com.mapbox.vision.mobile.core.utils.preferences.PreferencesManager
import com.mapbox.vision.utils.VreUtils
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CoreTest {

    private val application: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        PreferencesManager.appContext = application
    }

    @Test
    fun fenceParamsAreControlPointsInGlAxes() {
        val curve = BezierCubic3D(
            0, WorldCoordinate(1.0, 2.0, 3.0), WorldCoordinate(4.0, 5.0, 6.0),
            WorldCoordinate(7.0, 8.0, 9.0), WorldCoordinate(10.0, -11.0, 0.0)
        )
        // Each control point (x, y, z) comes out as (-y, z, -x), three floats per point in order:
        // (1, 2, 3) gives -2, 3, -1, and (10, -11, 0) gives 11, 0, -10.
        val expected = floatArrayOf(-2f, 3f, -1f, -5f, 6f, -4f, -8f, 9f, -7f, 11f, 0f, -10f)
        assertArrayEquals(expected, ArFence(curve, 0f).fenceParams, 0f)
    }

    @Test
    fun keyValueStorageDropsExpiredValuesAndKeepsUntimedOnes() {
        val storage = KeyValueStorage.Impl(application)
        storage.writeByKey("fresh", "a", 60)
        // A lifetime of -1 seconds has already passed when the value is written, so this key must
        // read back empty.
        storage.writeByKey("expired", "b", -1)
        // A write with no lifetime never expires.
        storage.writeByKey("untimed", "c")
        assertEquals("a", storage.readByKey("fresh"))
        assertEquals("", storage.readByKey("expired"))
        assertEquals("c", storage.readByKey("untimed"))
        // An untimed write keeps the key's earlier expiry.
        storage.writeByKey("fresh", "d")
        assertEquals("d", storage.readByKey("fresh"))
    }

    @Test
    fun accountManagerKeepsOneUserIdAndRefreshesTokensHourly() {
        val first = AccountManager.Impl()
        // The first Impl stores a generated user id, and the second must reuse that id rather than
        // make a new one.
        val userId = UserPrefs.Impl.userId.get()!!
        val second = AccountManager.Impl()
        assertEquals(userId, UserPrefs.Impl.userId.get())
        // Both tokens carry the user id, and the two must differ from each other.
        assertTrue(second.obtainSkuToken().contains(userId))
        assertTrue(second.obtainFleetSkuToken().contains(userId))
        assertNotEquals(second.obtainSkuToken(), second.obtainFleetSkuToken())

        val before = first.obtainSkuToken()
        // 59 minutes of main-looper time is short of the hourly refresh, so the token must not
        // change.
        shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.MINUTES)
        assertEquals(before, first.obtainSkuToken())
        // The stand-in stamps tokens with the wall clock, which the looper's clock doesn't move.
        Thread.sleep(2)
        // The 60th minute runs the refresh, which builds a new token on the same user id.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES)
        assertNotEquals(before, first.obtainSkuToken())
        assertTrue(first.obtainSkuToken().contains(userId))
    }

    @Test
    fun userPrefsStoreStrings() {
        UserPrefs.Impl.visionVersion.set("1.2.3")
        assertEquals("1.2.3", UserPrefs.Impl.visionVersion.get())
    }

    @Test
    fun resourcesAreCopiedOncePerVersion() {
        // vreResourcesPrepared is a private flag on VreUtils that stops a second prepare in the
        // same process. prepare() clears it by reflection and deletes the copied version.txt, so
        // each call starts with nothing on disk.
        val prepared = VreUtils::class.java.getDeclaredField("vreResourcesPrepared").apply { isAccessible = true }
        val copy = File(VreUtils.resourcesPath(application), "version.txt")
        fun prepare() {
            prepared.setBoolean(VreUtils, false)
            copy.delete()
            VreUtils.prepareResources(application)
        }
        // A stored version of 0.12.0 differs from the bundled one, so prepare copies the
        // resources, and version.txt then holds 0.13.0.
        UserPrefs.Impl.visionVersion.set("0.12.0")
        prepare()
        assertEquals("version=0.13.0\n", copy.readText())
        // The copy that succeeded stored the new version, so this prepare copies nothing and the
        // deleted file stays gone.
        prepare()
        assertFalse(copy.exists())
        // Setting the old version again makes the next prepare copy once more.
        UserPrefs.Impl.visionVersion.set("0.12.0")
        prepare()
        assertTrue(copy.exists())

        // A copy that fails partway is tried again on the next launch.
        UserPrefs.Impl.visionVersion.set("0.12.0")
        // Deletes version.txt and puts a directory with a child at its path, so writing the copy
        // throws IOException.
        File(copy.apply { delete() }, "in the way").mkdirs()
        assertThrows(IOException::class.java) { prepare() }
        // Removing the child leaves an empty directory at the path. The retry must copy again,
        // which shows the failed run stored no new version, and it must leave a plain file there.
        File(copy, "in the way").delete()
        prepare()
        assertTrue(copy.isFile)
    }

    @Test
    fun visionIsNotSupportedWithoutGpuAndSaysSo() {
        // Under Robolectric the check returns false, logs the reason under the SystemInfoUtils
        // tag, and the system report lists OpenCL as unsupported.
        assertFalse(SystemInfoUtils.isVisionSupported())
        assertTrue(ShadowLog.getLogsForTag("SystemInfoUtils").any { it.msg.contains("Vision is not supported") })
        assertTrue(SystemInfoUtils.obtainSystemInfo().contains("Open Cl Supported = false"))
    }

    @Test
    fun telemetryPropertiesAndImageSize() {
        val event = TelemetryEvent("sign")
        event.addProperty(TelemetryEvent.SIGN_VALUE, 50)
        // A second value for the same key replaces the first, and a key that was never set reads
        // as null.
        event.addProperty(TelemetryEvent.SIGN_VALUE, 60)
        assertEquals(60, event.getProperty(TelemetryEvent.SIGN_VALUE))
        assertNull(event.getProperty(TelemetryEvent.CLASS))

        // RGB takes 3 bytes per pixel: 640 × 480 × 3 = 921600.
        assertEquals(3 * 640 * 480, Image(0, ImageFormat.RGB, ImageSize(640, 480)).sizeInBytes())
        // An Unknown format has a size of 0 bytes, whatever its dimensions.
        assertEquals(0, Image(0, ImageFormat.Unknown, ImageSize(640, 480)).sizeInBytes())
    }
}
