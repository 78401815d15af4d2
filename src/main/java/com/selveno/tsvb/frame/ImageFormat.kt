/*
 * Pixel layouts a Frame can report: ARGB bitmaps or YUV420 images.
 */
package com.selveno.tsvb.frame

enum class ImageFormat {
    ARGB,
    YUV420,
}
