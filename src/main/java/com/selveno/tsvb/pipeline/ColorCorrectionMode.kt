package com.selveno.tsvb.pipeline

/**
 * Colour filter; [code] is the value the graph reads.
 */
enum class ColorCorrectionMode(val code: Int) {
    NO_FILTER_MODE(0),
    COLOR_CORRECTION_MODE(1),
    COLOR_GRADING_MODE(2),
    PRESET_MODE(3),
    LOW_LIGHT_MODE(4),
}
