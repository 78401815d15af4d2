package com.selveno.tsvb

import android.content.Context
import android.graphics.Bitmap
import android.util.Size

import com.selveno.tsvb.frame.factory.FrameFactory
import com.selveno.tsvb.pipeline.CameraPipeline
import com.selveno.tsvb.pipeline.ColorCorrectionMode
import com.selveno.tsvb.pipeline.ImagePipeline
import com.selveno.tsvb.pipeline.OrientationChangeListener
import com.selveno.tsvb.pipeline.PipelineMode
import com.selveno.tsvb.pipeline.SegmentationMode

/**
 * SDK factory for custom [CameraPipeline] and [ImagePipeline] implementation.
 */
interface SDKFactory {

    companion object {
        /**
         * Creates the SDK factory.
         */
        fun create(): SDKFactory = SDKFactoryImpl()
    }

    /**
     * Create new Camera Pipeline - pipeline for perform a visual effect based on the Video Stream from the device camera.
     */
    fun createCameraPipeline(
        context: Context,
        mode: PipelineMode = PipelineMode.NO_EFFECT,
        segmentationMode: SegmentationMode = SegmentationMode.AUTO,
        colorCorrectionMode: ColorCorrectionMode = ColorCorrectionMode.NO_FILTER_MODE,
        background: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
        gradingReference: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
        segmentationGap: Int = 0,
        faceDetectionGap: Int = 0,
        blurPower: Float = 0f,
        colorFilterStrength: Float = 0f,
        isBeautificationEnabled: Boolean = false,
        fpsListener: FPSListener? = null,
        orientationChangeListener: OrientationChangeListener? = null,
        resolution: Size = Size(1280, 720),
        camera: Camera = Camera.FRONT,
    ): CameraPipeline

    /**
     * Create new instance of the Image Pipeline - pipeline for perform a visual effect based on the separate images from the gallery for example.
     */
    fun createImagePipeline(
        context: Context,
        mode: PipelineMode = PipelineMode.NO_EFFECT,
        segmentationMode: SegmentationMode = SegmentationMode.AUTO,
        colorCorrectionMode: ColorCorrectionMode = ColorCorrectionMode.NO_FILTER_MODE,
        background: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
        gradingReference: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
        segmentationGap: Int = 0,
        blurPower: Float = 0f,
        faceDetectionGap: Int = 0,
        colorFilterStrength: Float = 0f,
        isBeautificationEnabled: Boolean = false,
        fpsListener: FPSListener? = null,
    ): ImagePipeline

    /**
     * Create new instance of the Lite Image Pipeline - pipeline for perform a visual effect based on the separate images from the gallery for example.
     */
    fun createLiteImagePipeline(
        context: Context,
        mode: PipelineMode = PipelineMode.NO_EFFECT,
        segmentationMode: SegmentationMode = SegmentationMode.AUTO,
        background: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
        blurPower: Float = 0f,
        fpsListener: FPSListener? = null,
    ): ImagePipeline

    /**
     * Create new instance of the [LiteCameraPipeline].
     */
    fun createLiteCameraPipeline(
        context: Context,
        pipelineMode: PipelineMode = PipelineMode.NO_EFFECT,
        blurPower: Float = 0f,
        background: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
        resolution: Size = Size(1280, 720),
        camera: Camera = Camera.FRONT,
        segmentationMode: SegmentationMode = SegmentationMode.AUTO,
        orientationChangeListener: OrientationChangeListener? = null,
        fpsListener: FPSListener? = null,
    ): CameraPipeline

    /**
     * Create blank frame factory for perform a visual effect based on the user image.
     */
    @Deprecated(
        "Use [ImagePipeline.process()] directly.",
        level = DeprecationLevel.WARNING
    )
    /**
     * Deprecated at WARNING level, so existing callers still compile and only get a warning; the
     * suggested path is ImagePipeline.process(). Raising the level to ERROR or removing the method
     * breaks those callers at compile time. Unlike the other factory methods, it takes no Context
     * and no effect settings, so any effect configuration has to come from elsewhere.
     */
    fun createFrameFactory(): FrameFactory

    /**
     * Async creating an [ImagePipeline] instance: one empty frame is processed
     * and [callback] is invoked once that frame is available.
     */
    fun createImagePipelineAsync(
        context: Context,
        mode: PipelineMode = PipelineMode.NO_EFFECT,
        segmentationMode: SegmentationMode = SegmentationMode.AUTO,
        colorCorrectionMode: ColorCorrectionMode = ColorCorrectionMode.NO_FILTER_MODE,
        background: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
        gradingReference: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
        segmentationGap: Int = 0,
        blurPower: Float = 0f,
        faceDetectionGap: Int = 0,
        colorFilterStrength: Float = 0f,
        isBeautificationEnabled: Boolean = false,
        fpsListener: FPSListener? = null,
        callback: (pipeline: ImagePipeline) -> Unit,
    )

    /**
     * Async creating an [ImagePipeline] instance: one empty frame is processed
     * and [callback] is invoked once that frame is available.
     */
    fun createLiteImagePipelineAsync(
        context: Context,
        mode: PipelineMode = PipelineMode.NO_EFFECT,
        segmentationMode: SegmentationMode = SegmentationMode.AUTO,
        background: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
        blurPower: Float = 0f,
        fpsListener: FPSListener? = null,
        callback: (pipeline: ImagePipeline) -> Unit,
    )

}
