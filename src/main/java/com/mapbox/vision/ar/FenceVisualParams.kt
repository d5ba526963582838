package com.mapbox.vision.ar

/**
 * How the AR fence is drawn.
 * @property color Fence colour as ARGB.
 * @property width Fence width in metres.
 */
data class FenceVisualParams(val color: Int, val width: Float)
