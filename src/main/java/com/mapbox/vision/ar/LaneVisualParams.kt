package com.mapbox.vision.ar

/**
 * How the AR lane is drawn.
 * @property color Lane colour as ARGB.
 * @property width Lane width in metres.
 */
data class LaneVisualParams(val color: Int, val width: Float)
