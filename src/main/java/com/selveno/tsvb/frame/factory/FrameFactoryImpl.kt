/*
 * Implements FrameFactory by wrapping a bitmap in ARGBFrame and an image in YUV420Frame, keeping
 * the same object without checking its format.
 */
package com.selveno.tsvb.frame.factory

import android.graphics.Bitmap
import android.media.Image
import com.selveno.tsvb.frame.ARGBFrame
import com.selveno.tsvb.frame.Frame
import com.selveno.tsvb.frame.YUV420Frame

internal class FrameFactoryImpl : FrameFactory {
    override fun createFrame(bitmap: Bitmap): Frame = ARGBFrame(bitmap)

    override fun createFrame(image: Image): Frame = YUV420Frame(image)
}
