/*
 * Turns each SDKFactory call into a concrete pipeline by forwarding its arguments to the matching
 * constructor, reordered to fit that constructor's parameter list. The default values come from
 * the interface declarations, so these overrides always receive complete arguments. The two async
 * methods build a pipeline, install a one-shot frame listener, and then push one blank bitmap
 * through process. The callback runs only once the pipeline reports that frame, so the order of
 * those steps matters.
 */
package com.selveno.tsvb

import android.content.Context
import android.graphics.Bitmap
import android.util.Size

import com.selveno.tsvb.frame.factory.FrameFactory
import com.selveno.tsvb.frame.factory.FrameFactoryImpl
import com.selveno.tsvb.pipeline.CameraPipeline
import com.selveno.tsvb.pipeline.CameraPipelineImpl
import com.selveno.tsvb.pipeline.ColorCorrectionMode
import com.selveno.tsvb.pipeline.ImagePipeline
import com.selveno.tsvb.pipeline.ImagePipelineImpl
import com.selveno.tsvb.pipeline.LiteCameraPipelineImpl
import com.selveno.tsvb.pipeline.LiteImagePipelineImpl
import com.selveno.tsvb.pipeline.OrientationChangeListener
import com.selveno.tsvb.pipeline.PipelineMode
import com.selveno.tsvb.pipeline.SegmentationMode

internal class SDKFactoryImpl : SDKFactory {

    /**
     * Arguments go to CameraPipelineImpl by position, in the constructor's order rather than this
     * method's. blurPower and colorFilterStrength are both Float, and segmentationGap and
     * faceDetectionGap are both Int, so swapping either pair would still compile while mixing up
     * the settings.
     */
    override fun createCameraPipeline(
        context: Context,
        mode: PipelineMode,
        segmentationMode: SegmentationMode,
        colorCorrectionMode: ColorCorrectionMode,
        background: Bitmap,
        gradingReference: Bitmap,
        segmentationGap: Int,
        faceDetectionGap: Int,
        blurPower: Float,
        colorFilterStrength: Float,
        isBeautificationEnabled: Boolean,
        fpsListener: FPSListener?,
        orientationChangeListener: OrientationChangeListener?,
        resolution: Size,
        camera: Camera
    ): CameraPipeline = CameraPipelineImpl(
        context,
        segmentationMode,
        background,
        gradingReference,
        blurPower,
        isBeautificationEnabled,
        fpsListener,
        mode,
        colorCorrectionMode,
        resolution,
        camera,
        segmentationGap,
        faceDetectionGap,
        colorFilterStrength,
        orientationChangeListener,
    )

    /**
     * Forwarding is positional, as in createCameraPipeline. Here faceDetectionGap comes after
     * blurPower in the signature but sits near colorFilterStrength in the constructor call.
     */
    override fun createImagePipeline(
        context: Context,
        mode: PipelineMode,
        segmentationMode: SegmentationMode,
        colorCorrectionMode: ColorCorrectionMode,
        background: Bitmap,
        gradingReference: Bitmap,
        segmentationGap: Int,
        blurPower: Float,
        faceDetectionGap: Int,
        colorFilterStrength: Float,
        isBeautificationEnabled: Boolean,
        fpsListener: FPSListener?,

    ): ImagePipeline = ImagePipelineImpl(
        context,
        mode,
        segmentationMode,
        background,
        gradingReference,
        blurPower,
        isBeautificationEnabled,
        colorCorrectionMode,
        fpsListener,
        segmentationGap,
        faceDetectionGap,
        colorFilterStrength
    )

    /**
     * The lite image pipeline takes only segmentation, background, mode, blur and the FPS
     * listener, so colour correction, grading and beautification options cannot be passed through
     * this path.
     */
    override fun createLiteImagePipeline(
        context: Context,
        mode: PipelineMode,
        segmentationMode: SegmentationMode,
        background: Bitmap,
        blurPower: Float,
        fpsListener: FPSListener?
    ): ImagePipeline = LiteImagePipelineImpl(context, segmentationMode, background, mode, blurPower, fpsListener)

    /**
     * Named arguments are used after the first two, and the public camera parameter becomes
     * cameraFacing.
     */
    override fun createLiteCameraPipeline(
        context: Context,
        pipelineMode: PipelineMode,
        blurPower: Float,
        background: Bitmap,
        resolution: Size,
        camera: Camera,
        segmentationMode: SegmentationMode,
        orientationChangeListener: OrientationChangeListener?,
        fpsListener: FPSListener?
    ): CameraPipeline = LiteCameraPipelineImpl(
        context,
        segmentationMode,
        blurPower = blurPower,
        background = background,
        resolution = resolution,
        cameraFacing = camera,
        pipelineMode = pipelineMode,
        fpsListener = fpsListener,
        orientationChangeListener = orientationChangeListener,
    )

    @Deprecated(
        "Use [ImagePipeline.process()] directly.",
        level = DeprecationLevel.WARNING
    )
    /**
     * Each call returns a new FrameFactoryImpl and shares no state with any pipeline.
     */
    override fun createFrameFactory(): FrameFactory = FrameFactoryImpl()

    override fun createImagePipelineAsync(
        context: Context,
        mode: PipelineMode,
        segmentationMode: SegmentationMode,
        colorCorrectionMode: ColorCorrectionMode,
        background: Bitmap,
        gradingReference: Bitmap,
        segmentationGap: Int,
        blurPower: Float,
        faceDetectionGap: Int,
        colorFilterStrength: Float,
        isBeautificationEnabled: Boolean,
        fpsListener: FPSListener?,
        callback: (pipeline: ImagePipeline) -> Unit
    ) {
        val pipeline = ImagePipelineImpl(
            context,
            mode,
            segmentationMode,
            background,
            gradingReference,
            blurPower,
            isBeautificationEnabled,
            colorCorrectionMode,
            fpsListener,
            segmentationGap,
            faceDetectionGap,
            colorFilterStrength
        )

        // The listener is installed before process is called, so the warm-up frame cannot be
        // reported before anyone is listening.
        pipeline.setOnFrameAvailableListener { _, _ ->
            pipeline.setOnFrameAvailableListener(null)
            // The listener removes itself before invoking callback, so later frames never call it
            // again. If no frame is ever reported, callback is never invoked.
            callback(pipeline)
        }

        // The blank 640x480 frame only triggers the first run of processing; its pixels are not
        // used afterwards.
        val emptyBitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        pipeline.process(emptyBitmap)
    }

    override fun createLiteImagePipelineAsync(
        context: Context,
        mode: PipelineMode,
        segmentationMode: SegmentationMode,
        background: Bitmap,
        blurPower: Float,
        fpsListener: FPSListener?,
        callback: (pipeline: ImagePipeline) -> Unit
    ) {
        // Unlike createImagePipelineAsync, this builds the pipeline through
        // createLiteImagePipeline, so both lite entry points share one construction path.
        val pipeline = createLiteImagePipeline(context, mode, segmentationMode, background, blurPower, fpsListener)

        pipeline.setOnFrameAvailableListener { _, _ ->
            pipeline.setOnFrameAvailableListener(null)
            callback(pipeline)
        }

        // The warm-up uses the same 640x480 size and listener sequence as the full image pipeline.
        val emptyBitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        pipeline.process(emptyBitmap)
    }

}
