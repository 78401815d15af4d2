package com.selveno.tsvb

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Loads the images that the pipelines take from the library's resources.
 */
class ResourceProvider(private val context: Context) {

    fun getColorCorrectionPalette(): Bitmap =
        BitmapFactory.decodeResource(context.resources, R.drawable.color_correction_palette)
}
