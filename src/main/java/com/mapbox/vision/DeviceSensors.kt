/*
 * Relays device sensor readings and GPS fixes to the native vision core. start registers this
 * object for the rotation vector, gravity, linear acceleration and magnetic field sensors. It asks
 * for GPS updates only if the fine location permission is granted. Sensor events update shared
 * arrays; magnetic events work out a true heading, and rotation-vector events send motion together
 * with the latest gravity, acceleration and heading. stop unregisters everything.
 */
package com.mapbox.vision

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.view.WindowManager
import com.mapbox.vision.mobile.core.NativeVisionManager

/**
 * Feeds the device's location fixes and motion sensors to [nativeVisionManager] between
 * [start] and [stop]; location only while the app holds the fine location permission.
 */
internal class DeviceSensors(
    private val application: Application,
    private val nativeVisionManager: NativeVisionManager
) : SensorEventListener, LocationListener {

    /**
     * Set once at construction and shared by start and stop, so stop removes exactly the
     * registrations that start made.
     */
    private val sensorManager = application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val locationManager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Zero until the first gravity event; until then getRotationMatrix gets a zero gravity vector.
     */
    private val gravity = FloatArray(3)
    private val linearAcceleration = FloatArray(3)
    private val magneticField = FloatArray(3)
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)
    /**
     * Last true heading in degrees, 0 to 360, also sent with each motion update.
     */
    private var heading = 0f
    /**
     * Latest fix, kept for the magnetic declination; while it is null the declination is 0.
     */
    private var lastLocation: Location? = null

    @SuppressLint("MissingPermission")
    fun start() {
        // Sensors the device lacks are skipped by mapNotNull instead of failing registration.
        listOf(
            Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GRAVITY,
            Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_MAGNETIC_FIELD
        ).mapNotNull { sensorManager.getDefaultSensor(it) }.forEach {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        val permission = application.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        // Without the permission no fixes arrive, so headings stay magnetic (declination 0).
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // Every GPS fix is requested (0 ms, 0 m minimum), with callbacks on the main looper.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0L, 0f, this, Looper.getMainLooper()
            )
        }
    }

    fun stop() {
        // Removes this listener from every sensor at once.
        sensorManager.unregisterListener(this)
        locationManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        lastLocation = location
        // verticalAccuracyMeters exists only from API 26; older devices report 0.
        val verticalAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) location.verticalAccuracyMeters else 0f
        nativeVisionManager.setLocation(
            location.latitude, location.longitude, location.speed, location.altitude.toFloat(),
            location.accuracy, verticalAccuracy, location.bearing, location.time
        )
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            // Only the first three values are copied, so arrays longer than 3 fit.
            Sensor.TYPE_GRAVITY -> event.values.copyInto(gravity, endIndex = 3)
            Sensor.TYPE_LINEAR_ACCELERATION -> event.values.copyInto(linearAcceleration, endIndex = 3)
            Sensor.TYPE_MAGNETIC_FIELD -> {
                event.values.copyInto(magneticField, endIndex = 3)
                val angles = FloatArray(3)
                // If the matrix cannot be built, for example with gravity still all zeros, angles
                // stay zero and the magnetic heading becomes 0.
                if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, magneticField)) {
                    SensorManager.getOrientation(rotationMatrix, angles)
                }
                // Azimuth in radians, -π to π, mapped to 0..360 degrees: -π/2 gives -90, then 270.
                val magneticHeading = (Math.toDegrees(angles[0].toDouble()).toFloat() + 360f) % 360f
                val declination = lastLocation?.let {
                    GeomagneticField(it.latitude.toFloat(), it.longitude.toFloat(), it.altitude.toFloat(), it.time).declination
                } ?: 0f
                // Adds east-positive declination and wraps: magnetic 355 with declination 10 gives
                // 725 % 360 = 5; magnetic 2 with -5 gives 357.
                heading = (magneticHeading + declination + 360f) % 360f
                // Sends copies, so later events that overwrite the shared arrays do not change
                // what was passed.
                nativeVisionManager.setHeading(heading, magneticHeading, magneticField.copyOf(), event.timestamp)
            }
            Sensor.TYPE_ROTATION_VECTOR -> {
                // rotationMatrix is shared with the magnetic branch; each branch overwrites it and
                // uses it at once.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                SensorManager.getOrientation(rotationMatrix, orientation)
                nativeVisionManager.setMotion(
                    event.values.copyOf(), orientation.copyOf(), screenRotation(),
                    gravity.copyOf(), linearAcceleration.copyOf(), heading
                )
            }
        }
    }

    /**
     * Reads the default display's Surface.ROTATION_* value through the deprecated defaultDisplay.
     */
    @Suppress("DEPRECATION")
    private fun screenRotation(): Int =
        (application.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
