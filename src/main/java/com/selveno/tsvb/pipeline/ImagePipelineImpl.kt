/*
 * Feeds still bitmaps, and YUV_420_888 media images converted to bitmaps, into a PipelineCore set
 * up for CPU bitmap input. Each process overload ends in the core's frame processor with a
 * timestamp. Overloads without a timestamp use a counter that every processed frame advances by
 * one. Settings are delegated straight to the core's matching properties and methods. After
 * release, process calls return without doing any work.
 */
package com.selveno.tsvb.pipeline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.view.Surface
import com.selveno.tsvb.FPSListener
import com.selveno.tsvb.frame.ARGBFrame
import com.selveno.tsvb.frame.Frame
import com.selveno.tsvb.frame.ImageFormat
import com.selveno.tsvb.frame.YUV420Frame
import com.selveno.tsvb.models.CubeImageFilter
import java.io.ByteArrayOutputStream
import android.graphics.ImageFormat as GraphicsImageFormat

/**
 * Every constructor argument is handed to the core unchanged, and colorFilterStrength defaults to
 * 0f when omitted.
 */
internal class ImagePipelineImpl(
    context: Context,
    mode: PipelineMode,
    segmentationMode: SegmentationMode,
    background: Bitmap,
    gradingReference: Bitmap,
    blurPower: Float,
    isBeautificationEnabled: Boolean,
    colorCorrectionMode: ColorCorrectionMode,
    fpsListener: FPSListener?,
    segmentationGap: Int,
    faceDetectionGap: Int,
    colorFilterStrength: Float = 0f
): ImagePipeline {

    /**
     * The core owns all processing state, and its CPU_BITMAP input type is why Image frames are
     * turned into bitmaps before they reach it.
     */
    private val core: PipelineCore = PipelineCore(
        context = context,
        segmentationMode = segmentationMode,
        fpsListener = fpsListener,
        background = background,
        gradingReference = gradingReference,
        mode = mode,
        colorCorrectionMode = colorCorrectionMode,
        blurPower = blurPower,
        beautificationEnabled = isBeautificationEnabled,
        segmentationGap = segmentationGap,
        faceDetectionGap = faceDetectionGap,
        colorFilterStrength = colorFilterStrength,
        inputType = PipelineInputType.CPU_BITMAP
    )
    /**
     * Set only by release and never cleared, and only the timed bitmap overload checks it, which
     * every other process overload reaches.
     */
    private var isReleased = false
    /**
     * Counter that supplies the timestamp for process(Bitmap), starting at 0. Bitmaps given an
     * explicit timestamp also advance it, so process(b, 500) followed by process(b) passes 1.
     */
    private var timestamp: Long = 0

    @Deprecated("Use methods for bitmap/image instance directly")
    override fun process(frame: Frame) = when (frame.frameFormat()) {
        ImageFormat.ARGB -> process((frame as ARGBFrame).data)
        ImageFormat.YUV420 -> process((frame as YUV420Frame).data)
        else -> { }
    }

    override fun process(frame: Bitmap) { process(frame, timestamp) }
    override fun process(frame: Bitmap, timestamp: Long) {
        // Dropped frames after release do not advance the counter.
        if (isReleased) return
        core.frameProcessor.onNewFrame(frame, timestamp)
        this.timestamp += 1
    }

    /**
     * The converted bitmap takes the counter timestamp, the same as a plain bitmap.
     */
    override fun process(frame: Image) {
        process(yuv420ToBitmap(frame))
    }

    override fun process(frame: Image, timestamp: Long) {
        process(yuv420ToBitmap(frame), timestamp)
    }

    /**
     * Property references make every read and write go directly to the core's property, so this
     * class keeps no copy of these values.
     */
    override var mode: PipelineMode by core::mode
    override val isFlippedX: Boolean get() = core.isFlippedX
    override var zoomLevel: Int by core::zoomLevel
    override var colorFilterStrength: Float by core::colorFilterStrength
    override val isBeautificationEnabled: Boolean get() = core.isBeautificationEnabled
    override var colorCorrectionMode: ColorCorrectionMode by core::colorCorrectionMode
    override var segmentationMode: SegmentationMode by core::segmentationMode
    override var blurPower: Float by core::blurPower
    override var segmentationGap: Int by core::segmentationGap
    override var faceDetectionGap: Int by core::faceDetectionGap

    override fun setOnFrameAvailableListener(listener: OnFrameAvailableListener?) { core.onFrameAvailableListener = listener }
    override fun setOutputSurface(surface: Surface?) { core.setSurface(surface) }
    /**
     * Always throws, because this pipeline offers no orientation callbacks.
     */
    override fun setOrientationChangeListener(listener: OrientationChangeListener?) { throw NotImplementedError("Orientation changed listener is not supported for ImagePipeline") }
    override fun setFlipX(horizontalFlip: Boolean) { core.horizontalFlip = horizontalFlip }

    override fun setBeautificationPower(power: Float) { core.setBeautificationPower(power) }
    override fun enableBeautification(enable: Boolean) { core.enableBeautification(enable) }

    override fun updateLowLightLut() { core.updateLowLightLut() }
    override fun setBackground(bitmap: Bitmap) { core.setBackground(bitmap) }
    override fun setColorGradingReferenceImage(bitmap: Bitmap) { core.setGradingReferenceImage(bitmap) }

    override var imageFilter: CubeImageFilter by core::imageFilter
    override fun enableSharpening(sharpnessEnabled: Boolean) { core.enableSharpening(sharpnessEnabled) }
    override var sharpeningStrength: Float by core::sharpeningStrength

    /**
     * The surface and listener are detached before the core is released, and calling release again
     * repeats all three steps.
     */
    override fun release() {
        isReleased = true

        core.setSurface(null)
        core.onFrameAvailableListener = null
        core.release()
    }

    // Copies the Y, V and U planes into NV21 by each plane's row and pixel strides, then decodes
    // it through a JPEG round trip
    private fun yuv420ToBitmap(image: Image): Bitmap {
        // Any other format fails here, before any plane is read.
        if (image.format != GraphicsImageFormat.YUV_420_888)
            throw RuntimeException("This image format is unsupported now. Use YUV_420_888")
        val width = image.width
        val height = image.height
        // The NV21 size is one luma byte per pixel plus half that for chroma, so 640x480 gives
        // 307200 + 153600 = 460800 bytes.
        val yuvBytes = ByteArray(width * height * 3 / 2)
        val (yPlane, uPlane, vPlane) = image.planes
        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        // Absolute reads leave the buffers' positions as they were.
        for (row in 0 until height) for (col in 0 until width)
            yuvBytes[row * width + col] = yBuffer[row * yPlane.rowStride + col * yPlane.pixelStride]
        // NV21 follows the luma with one V and U pair for each 2x2 block.
        var index = width * height
        // Integer halving drops the last chroma row or column when a dimension is odd. For 5x3 the
        // buffer holds 22 bytes, and the loops fill only 15 luma bytes plus 4 chroma bytes,
        // leaving the last 3 bytes zero.
        for (row in 0 until height / 2) for (col in 0 until width / 2) {
            yuvBytes[index++] = vBuffer[row * vPlane.rowStride + col * vPlane.pixelStride]
            yuvBytes[index++] = uBuffer[row * uPlane.rowStride + col * uPlane.pixelStride]
        }
        val yuvImg = YuvImage(yuvBytes, GraphicsImageFormat.NV21, image.width, image.height, null)
        val out = ByteArrayOutputStream()
        // Quality 50 makes the JPEG round trip lossy, so the decoded bitmap can differ from the
        // source pixels.
        yuvImg.compressToJpeg(Rect(0, 0, yuvImg.width, yuvImg.height), 50, out)
        val imageBytes: ByteArray = out.toByteArray()
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }
}
