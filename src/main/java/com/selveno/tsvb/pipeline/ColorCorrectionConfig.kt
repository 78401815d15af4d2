/*
 * Holds color correction settings as an immutable data class whose defaults turn on automatic mode
 * at power 1, with every manual adjustment at zero.
 */
package com.selveno.tsvb.pipeline

data class ColorCorrectionConfig(
    val autoMode: Boolean = true,
    val power: Float = 1.0f,
    val whiteBalance: Float = 0.0f,
    val exposure: Float = 0.0f,
    val temperature: Float = 0.0f,
    val tint: Float = 0.0f,
    val vibrance: Float = 0.0f,
    val contrast: Float = 0.0f,
    val updatePeriodMs: Float = 200.0f
)
