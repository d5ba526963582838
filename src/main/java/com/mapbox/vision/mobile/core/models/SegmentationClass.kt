package com.mapbox.vision.mobile.core.models

import androidx.annotation.Keep

/**
 * Values of this enumeration represent different classes for segmentation.
 */
@Keep
enum class SegmentationClass {
    /**
     * Entries are alphabetical; inserting one shifts the ordinals of those after it.
     */
    Crosswalk,
    Hood,
    MarkupDashed,
    MarkupDouble,
    MarkupOther,
    MarkupSolid,
    Other,
    Road,
    Sidewalk
}
