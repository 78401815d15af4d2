/*
 * Wraps an android.media.Image as a Frame that reports the YUV420 format.
 */
package com.selveno.tsvb.frame

import android.media.Image

class YUV420Frame(val data: Image) : Frame {
    override fun frameFormat(): ImageFormat = ImageFormat.YUV420
}
