package com.mapbox.vision.mobile.core.models.internal

/**
 * Info about saved file.
 */
data class FileInfo(val path: String, val size: Long)
