/*
 * Checks the lite image pipeline: frames come back with counted timestamps, each setting reaches
 * the graph on the next frame, and the options it lacks throw NotImplementedError.
 */
package com.selveno.tsvb.pipeline

import android.graphics.Bitmap
import com.selveno.tsvb.SDKFactory
import com.selveno.tsvb.models.CubeImageFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiteImagePipelineTest {

    /**
     * No accelerometer or tilt is used here: segmentationMode reaches output_stream_number on the
     * next frame by itself.
     */
    @Test
    fun framesComeBackAndSettingsReachTheGraph() {
        val pipeline = SDKFactory.create().createLiteImagePipeline(context, PipelineMode.BLUR, blurPower = 0.5f)
        val frames = mutableListOf<Long>()
        pipeline.setOnFrameAvailableListener { _, timestamp -> frames += timestamp }
        val modes = pipeline.watch("calculator_mode")
        val blurPowers = pipeline.watch("blur_power")
        val backgrounds = pipeline.watch("background_image")
        val orientations = pipeline.watch("output_stream_number")
        val segmentationRequired = pipeline.watch("segmentation_required")
        val packets = pipeline.packets()

        pipeline.process(bitmap())
        pipeline.mode = PipelineMode.REPLACE
        pipeline.blurPower = 0.9f
        pipeline.setBackground(bitmap(7, 7))
        pipeline.segmentationMode = SegmentationMode.LANDSCAPE
        pipeline.process(bitmap())
        pipeline.segmentationMode = SegmentationMode.PORTRAIT
        pipeline.mode = PipelineMode.REMOVE
        pipeline.process(bitmap())
        pipeline.mode = PipelineMode.NO_EFFECT
        pipeline.process(bitmap())

        assertEquals(listOf(0L, 1L, 2L, 3L), frames)
        // Each frame carries the mode set before it: BLUR 1, REPLACE 2, REMOVE 3, NO_EFFECT 0.
        assertEquals(listOf(1, 2, 3, 0), modes)
        assertEquals(listOf(0.5f, 0.9f, 0.9f, 0.9f), blurPowers)
        // The REPLACE frame gets the 7-pixel background set for it, and the REMOVE frame gets a
        // 1-pixel-wide one.
        assertEquals(listOf(7, 1), backgrounds.subList(1, 3).map { (it as Bitmap).width })
        // Portrait code 1 before any mode is set, 2 for LANDSCAPE, then 1 again for PORTRAIT.
        assertEquals(listOf(1, 2, 1, 1), orientations)
        // Segmentation is required for every effect and is false only for NO_EFFECT.
        assertEquals(listOf(true, true, true, false), segmentationRequired)
        // Seven packets for each of the four frames, all released afterwards.
        assertTrue(packets.size == 4 * 7 && packets.all { it.nativeHandle == 0L })
    }

    /**
     * Each option below throws NotImplementedError, whether it is set or, for faceDetectionGap,
     * only read.
     */
    @Test
    fun optionsItDoesNotOverrideThrow() {
        val pipeline = SDKFactory.create().createLiteImagePipeline(context)
        val unsupported = listOf<() -> Unit>(
            { pipeline.segmentationGap = 1 },
            { pipeline.faceDetectionGap },
            { pipeline.zoomLevel = 1 },
            { pipeline.colorCorrectionMode = ColorCorrectionMode.PRESET_MODE },
            { pipeline.imageFilter = CubeImageFilter() },
            { pipeline.setColorGradingReferenceImage(bitmap()) },
            { pipeline.enableBeautification(true) },
        )
        unsupported.forEach { assertThrows(NotImplementedError::class.java) { it() } }
    }
}
