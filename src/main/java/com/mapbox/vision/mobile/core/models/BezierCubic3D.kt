package com.mapbox.vision.mobile.core.models

import androidx.annotation.Keep
import com.mapbox.vision.mobile.core.models.world.WorldCoordinate

/**
 * A class describing a cubic Bezier curve.
 * @property peer A peer of native wrapper class.
 * @property p1 The first control point of the curve.
 * @property p2 The second control point of the curve.
 * @property p3 The third control point of the curve.
 * @property p4 The fourth control point of the curve.
 */
@Keep
data class BezierCubic3D(
    private val peer: Long,
    /** @suppress */
    val p1: WorldCoordinate,
    /** @suppress */
    val p2: WorldCoordinate,
    /** @suppress */
    val p3: WorldCoordinate,
    /** @suppress */
    val p4: WorldCoordinate) {

    /**
     * As a constructor property, peer is part of equals and hashCode, so curves with equal points
     * but different peers are unequal.
     */
    private external fun initialize()

    /**
     * The JVM calls this before reclaiming the object; it stays protected and parameterless to
     * override Object.finalize.
     */
    protected external fun finalize()

    /**
     * Calculates curve length.
     *
     * @return Calculated curve length in meters.
     */
    external fun getLength(): Float
}
