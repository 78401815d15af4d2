/*
 * Checks that an image pipeline from SDKFactory delivers one frame for each bitmap it processes,
 * at the input's size.
 */
package com.selveno.tsvb

import android.graphics.Bitmap
import org.robolectric.RuntimeEnvironment
import com.selveno.tsvb.pipeline.PipelineMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SDKFactoryTest {

    @Test
    fun imagePipelineReturnsProcessedFrame() {
        val pipeline = SDKFactory.create().createImagePipeline(RuntimeEnvironment.getApplication(), PipelineMode.BLUR)
        val frames = mutableListOf<Pair<Bitmap, Long>>()
        pipeline.setOnFrameAvailableListener { frame, timestamp -> frames += frame to timestamp }

        pipeline.process(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))

        assertEquals(1, frames.size)
        assertEquals(64, frames[0].first.width)
        assertEquals(48, frames[0].first.height)
        // No timestamp was passed to process, so the pipeline stamps this first frame with 0.
        assertEquals(0L, frames[0].second)
    }
}
