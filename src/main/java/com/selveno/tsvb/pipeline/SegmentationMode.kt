package com.selveno.tsvb.pipeline

/**
 * How the person is segmented: following the device tilt, or fixed to one orientation.
 */
enum class SegmentationMode {
    AUTO,
    PORTRAIT,
    LANDSCAPE,
}
