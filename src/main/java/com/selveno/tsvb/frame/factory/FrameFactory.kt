package com.selveno.tsvb.frame.factory

import android.graphics.Bitmap
import android.media.Image
import com.selveno.tsvb.frame.Frame

/**
 * Wraps a bitmap or a YUV_420_888 image into a [Frame] for ImagePipeline.process(frame).
 */
interface FrameFactory {
    fun createFrame(bitmap: Bitmap): Frame

    fun createFrame(image: Image): Frame
}
