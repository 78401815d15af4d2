/*
 * Tests the image pipeline, and the frame factory and the lite variant where they meet it, by
 * calling process and recording delivered frames and the values sent on graph streams. Each test
 * asserts right after process, with no looper idling, since the frame reaches the listener before
 * process returns. The YUV path packs the planes into NV21 and goes through a JPEG encode and
 * decode; JpegYuvImage shadows YuvImage so that this round trip works under native graphics and
 * exposes the NV21 bytes it was given.
 */
package com.selveno.tsvb.pipeline

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.Image.Plane
import com.selveno.tsvb.FPSListener
import com.selveno.tsvb.SDKFactory
import com.selveno.tsvb.models.CubeImageFilter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * Robolectric's native graphics have no YUV JPEG encoder: this one writes a JPEG of the image's
 * size, which is all that the size check needs, and keeps the NV21 bytes it was given.
 */
@Implements(YuvImage::class)
class JpegYuvImage {
    /**
     * Robolectric injects the YuvImage being shadowed, whose yuvData the encoder records.
     */
    @RealObject
    private lateinit var image: YuvImage

    /**
     * Stores the NV21 input, then writes a blank JPEG of the rectangle's size, so decoding yields
     * a bitmap of the right dimensions but not the image's content.
     */
    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        lastYuvData = image.yuvData
        return Bitmap.createBitmap(rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }

    companion object {
        /**
         * Shared by all tests and never reset, so a test must process its own image before reading
         * it.
         */
        var lastYuvData: ByteArray? = null
    }
}

// Native graphics, so that the YUV image's JPEG round trip decodes for real.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [JpegYuvImage::class])
@RunWith(RobolectricTestRunner::class)
class ImagePipelineTest {

    private val factory = SDKFactory.create()

    /**
     * Records each delivered bitmap with its timestamp, in delivery order.
     */
    private fun framesOf(pipeline: ImagePipeline): MutableList<Pair<Bitmap, Long>> {
        val frames = mutableListOf<Pair<Bitmap, Long>>()
        pipeline.setOnFrameAvailableListener { frame, timestamp -> frames += frame to timestamp }
        return frames
    }

    /**
     * Builds an Image of the given size and format. By default its planes hold zeroed buffers of
     * width*height, width*height/4 and width*height/2 bytes with row stride 0 and pixel stride 1.
     * Timestamp, transform and scaling mode are all 0, and close does nothing.
     */
    private fun yuvImage(
        width: Int,
        height: Int,
        format: Int = ImageFormat.YUV_420_888,
        planes: Array<Plane> = arrayOf(plane(ByteArray(width * height)), plane(ByteArray(width * height / 4)), plane(ByteArray(width * height / 2))),
    ): Image = object : Image() {
        override fun getFormat() = format
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {}
    }

    /**
     * The buffer is made once, so every getBuffer call returns the same ByteBuffer and any reads
     * move its position.
     */
    private fun plane(data: ByteArray, rowStride: Int = 0, pixelStride: Int = 1) = object : Image.Plane() {
        private val buffer = ByteBuffer.wrap(data)
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer() = buffer
    }

    /**
     * Checks frame timestamps and size, that packets are released, and that a released pipeline
     * delivers nothing.
     */
    @Test
    fun processDeliversFramesWithTheTimestampRuleAndStopsAfterRelease() {
        val pipeline = factory.createImagePipeline(context, PipelineMode.BLUR, blurPower = 0.5f)
        val frames = framesOf(pipeline)
        val packets = pipeline.packets()

        pipeline.process(bitmap(8, 6))
        pipeline.process(bitmap())
        // The implicit timestamp counts earlier process calls, whether or not they passed one, so
        // the call after this explicit 500 gets 3.
        pipeline.process(bitmap(), 500)
        pipeline.process(bitmap())

        // The fourth frame gets timestamp 3, below 500, and the graph refuses it.
        assertEquals(listOf(0L, 1L, 500L), frames.map { it.second })
        assertEquals(8 to 6, frames[0].first.width to frames[0].first.height)
        // Each frame's packets, control ones included, are released once the graph has them.
        assertTrue(packets.size == 3 * 30 && packets.all { it.nativeHandle == 0L })

        pipeline.release()
        // After release, process delivers nothing even with a timestamp above the last, so the
        // count stays at 3.
        pipeline.process(bitmap(), 1000)
        assertEquals(3, frames.size)
    }

    /**
     * Each setter's value appears on its stream with the next processed frame, not at the moment
     * it is set.
     */
    @Test
    fun settersReachTheGraphOnTheNextFrame() {
        // The accelerometer must exist before createImagePipeline so the pipeline can receive the
        // reading that tilt sends below.
        addAccelerometer()
        val pipeline = factory.createImagePipeline(context)
        val modes = pipeline.watch("calculator_mode")
        val blurRequired = pipeline.watch("blur_required")
        val blurPowers = pipeline.watch("blur_power")
        val zooms = pipeline.watch("zoom_level")
        val flips = pipeline.watch("flip_stream")
        val beautification = pipeline.watch("enable_beautification")
        val beautificationPowers = pipeline.watch("beautification_power")
        val segmentationRequired = pipeline.watch("segmentation_required")
        val backgrounds = pipeline.watch("background_image")
        val filterStrengths = pipeline.watch("color_filter_strength")
        val sharpness = pipeline.watch("is_sharpness_enabled")
        val sharpnessPowers = pipeline.watch("sharpness_power")
        val orientations = pipeline.watch("output_stream_number")

        pipeline.process(bitmap())
        // With no mode given, the first frame sends code 0, NO_EFFECT, and no segmentation is
        // required.
        assertEquals(listOf(0), modes)
        assertEquals(listOf(false), segmentationRequired)

        pipeline.mode = PipelineMode.BLUR
        pipeline.blurPower = 0.7f
        pipeline.zoomLevel = 150
        pipeline.setFlipX(true)
        pipeline.enableBeautification(true)
        pipeline.setBeautificationPower(0.4f)
        pipeline.colorFilterStrength = 0.3f
        pipeline.enableSharpening(true)
        pipeline.sharpeningStrength = 0.6f
        pipeline.setBackground(bitmap(5, 5))
        pipeline.segmentationMode = SegmentationMode.LANDSCAPE
        tilt(0) // the device's sensor reports continuously; the handler reads the mode on each reading
        pipeline.process(bitmap())

        assertEquals(1, modes.last())
        assertEquals(true, blurRequired.last())
        assertEquals(0.7f, blurPowers.last())
        // zoomLevel is a percentage: 150 reaches zoom_level as 1.5f.
        assertEquals(1.5f, zooms.last())
        assertEquals(true, flips.last())
        assertEquals(true, beautification.last())
        assertEquals(0.4f, beautificationPowers.last())
        // BLUR turns segmentation on, although the pipeline was created without an effect.
        assertEquals(true, segmentationRequired.last())
        assertEquals(5, (backgrounds.last() as Bitmap).width)
        assertEquals(0.3f, filterStrengths.last())
        assertEquals(true, sharpness.last())
        assertEquals(0.6f, sharpnessPowers.last())
        assertEquals(DeviceOrientation.LANDSCAPE.code, orientations.last())

        // REMOVE sends mode code 3, clears blur_required and replaces the 5x5 background with a
        // 1-pixel-wide one.
        pipeline.mode = PipelineMode.REMOVE
        pipeline.process(bitmap())
        assertEquals(3, modes.last())
        assertEquals(false, blurRequired.last())
        assertEquals(1, (backgrounds.last() as Bitmap).width)
    }

    /**
     * YUV_420_888 images come back at their own size, their planes repacked into NV21 first; an
     * image in another format throws.
     */
    @Test
    fun processImageTakesYuvAndRefusesOtherFormats() {
        val pipeline = factory.createImagePipeline(context)
        val frames = framesOf(pipeline)

        @Suppress("DEPRECATION")
        pipeline.process(yuvImage(16, 12))

        // The default zeroed planes give a 16x12 frame, the size the JPEG carries.
        assertEquals(16 to 12, frames.single().first.width to frames.single().first.height)
        // Y rows padded to 6 bytes and separate U and V planes: NV21 takes each row's 4 luma
        // bytes, then V and U in turn.
        @Suppress("DEPRECATION")
        pipeline.process(yuvImage(4, 2, planes = arrayOf(
            plane(byteArrayOf(1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0), rowStride = 6),
            plane(byteArrayOf(10, 11), rowStride = 2),
            plane(byteArrayOf(20, 21), rowStride = 2),
        )))
        // The encoder saw width*height luma bytes followed by width*height/2 interleaved chroma
        // bytes: 8 + 4 = 12 for this 4x2 image.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11), JpegYuvImage.lastYuvData)
        @Suppress("DEPRECATION")
        assertThrows(RuntimeException::class.java) { pipeline.process(yuvImage(16, 12, ImageFormat.JPEG)) }
    }

    /**
     * Frames made by createFrameFactory go through process like raw bitmaps and images and keep
     * each input's size.
     */
    @Suppress("DEPRECATION")
    @Test
    fun frameFactoryFramesAreProcessed() {
        val frameFactory = factory.createFrameFactory()
        val pipeline = factory.createImagePipeline(context)
        val frames = framesOf(pipeline)

        pipeline.process(frameFactory.createFrame(bitmap(10, 4)))
        pipeline.process(frameFactory.createFrame(yuvImage(16, 12)))

        assertEquals(listOf(10 to 4, 16 to 12), frames.map { it.first.width to it.first.height })
    }

    /**
     * Both async factories call back once each before they return; the listener set inside the
     * callback receives the frames processed afterwards, with no second callback.
     */
    @Test
    fun asyncCreationCallsBackOnceAfterTheFirstFrame() {
        val created = mutableListOf<ImagePipeline>()
        var later = 0
        val callback: (ImagePipeline) -> Unit = { pipeline ->
            created += pipeline
            pipeline.setOnFrameAvailableListener { _, _ -> later++ }
        }
        factory.createImagePipelineAsync(context, callback = callback)
        factory.createLiteImagePipelineAsync(context, callback = callback)

        assertEquals(2, created.size)
        // The lite factory hands back a LiteImagePipelineImpl.
        assertTrue(created[1] is LiteImagePipelineImpl)
        created.forEach { it.process(bitmap(), 10) }
        assertEquals(2, created.size)
        assertEquals(2, later)
    }

    /**
     * Checks that each colour mode sends its LUT size and that the LUT update flags are true for
     * one frame only.
     */
    @Test
    fun colourModesSendTheirLutSizesAndOneShotUpdates() {
        val pipeline = factory.createImagePipeline(context, colorCorrectionMode = ColorCorrectionMode.COLOR_GRADING_MODE)
        val lutSizes = pipeline.watch("lut_size")
        val filters = pipeline.watch("image_filter")
        val gradingUpdates = pipeline.watch("color_grading_lut_update_required")
        val lowLightUpdates = pipeline.watch("low_light_lut_update_required")

        pipeline.process(bitmap())
        pipeline.process(bitmap())
        pipeline.setColorGradingReferenceImage(bitmap(3, 3))
        pipeline.process(bitmap())
        pipeline.process(bitmap())
        // The grading flag is true on the first frame and false after; a new reference image makes
        // it true again for one frame, then false.
        assertEquals(listOf(true, false, true, false), gradingUpdates)

        pipeline.updateLowLightLut()
        pipeline.process(bitmap())
        pipeline.process(bitmap())
        // updateLowLightLut raises the low-light flag for the next frame only; the four false
        // entries before it come from the frames above.
        assertEquals(listOf(false, false, false, false, true, false), lowLightUpdates)

        pipeline.colorCorrectionMode = ColorCorrectionMode.PRESET_MODE
        // PRESET_MODE sends the filter's values as given: CubeImageFilter(2, 0..7) gives lut_size
        // 2 and the same eight ints.
        pipeline.imageFilter = CubeImageFilter(2, IntArray(8) { it })
        pipeline.process(bitmap())
        assertEquals(2, lutSizes.last())
        assertArrayEquals(IntArray(8) { it }, filters.last() as IntArray)

        // The other modes send a fixed LUT size: 0 with no filter, and 33 for correction, grading
        // and low light.
        val expected = mapOf(
            ColorCorrectionMode.NO_FILTER_MODE to 0,
            ColorCorrectionMode.COLOR_CORRECTION_MODE to 33,
            ColorCorrectionMode.COLOR_GRADING_MODE to 33,
            ColorCorrectionMode.LOW_LIGHT_MODE to 33,
        )
        expected.forEach { (mode, size) ->
            pipeline.colorCorrectionMode = mode
            pipeline.process(bitmap())
            assertEquals(mode.name, size, lutSizes.last())
        }
    }

    /**
     * The first frame reports 1; the frame after more than a second of real time reports 3.
     */
    @Test
    fun fpsListenerGetsTheCountOfFrames() {
        val counts = mutableListOf<Int>()
        val pipeline = factory.createImagePipeline(context, fpsListener = object : FPSListener {
            override fun onFPSChanged(fps: Int) {
                counts += fps
            }
        })

        repeat(3) { pipeline.process(bitmap()) }
        // The sleep lets more than a second pass before the fourth frame, the one that brings the
        // second report.
        Thread.sleep(1100)
        pipeline.process(bitmap())

        assertEquals(listOf(1, 3), counts)
    }

    /**
     * With segmentation gap 2, frames 1 and 4 are allowed and two are skipped between them;
     * setting gap 1 restarts the count, so frames 5 and 7 are allowed.
     */
    @Test
    fun gapCountersAllowEveryNthFrameAndRestartOnANewGap() {
        val pipeline = factory.createImagePipeline(context, segmentationGap = 2, faceDetectionGap = 1)
        val segmentation = pipeline.watch("allow_segmentation_stream")
        val faceDetection = pipeline.watch("allow_face_detection_stream")

        repeat(4) { pipeline.process(bitmap()) }
        pipeline.segmentationGap = 1
        pipeline.zoomLevel = 100
        pipeline.faceDetectionGap = 1
        repeat(3) { pipeline.process(bitmap()) }

        assertEquals(listOf(true, false, false, true, true, false, true), segmentation)
        // Face detection sends false for the first four frames; after zoomLevel and
        // faceDetectionGap are set, it follows segmentation's gap-1 pattern.
        assertEquals(listOf(false, false, false, false, true, false, true), faceDetection)
    }

    /**
     * A setter given an out-of-range value throws IllegalArgumentException and keeps its earlier
     * value: 1.5, -0.1 and 2 are all rejected.
     */
    @Test
    fun rangeChecksKeepTheOldValue() {
        val pipeline = factory.createImagePipeline(context, blurPower = 0.2f, colorFilterStrength = 0.3f)
        pipeline.sharpeningStrength = 0.4f

        assertThrows(IllegalArgumentException::class.java) { pipeline.blurPower = 1.5f }
        assertThrows(IllegalArgumentException::class.java) { pipeline.colorFilterStrength = -0.1f }
        assertThrows(IllegalArgumentException::class.java) { pipeline.sharpeningStrength = 2f }

        assertEquals(0.2f, pipeline.blurPower)
        assertEquals(0.3f, pipeline.colorFilterStrength)
        assertEquals(0.4f, pipeline.sharpeningStrength)
    }

    /**
     * ImagePipeline rejects setOrientationChangeListener with NotImplementedError, even for null.
     */
    @Test
    fun orientationListenerIsNotSupported() {
        val pipeline = factory.createImagePipeline(context)
        assertThrows(NotImplementedError::class.java) { pipeline.setOrientationChangeListener(null) }
    }
}
