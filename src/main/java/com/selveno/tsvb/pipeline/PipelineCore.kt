package com.selveno.tsvb.pipeline

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.Surface
import com.selveno.tsvb.FPSListener
import com.selveno.tsvb.ResourceProvider
import com.selveno.tsvb.models.CubeImageFilter
import com.google.mediapipe.components.FrameProcessor
import com.google.mediapipe.framework.AndroidPacketCreator
import com.google.mediapipe.framework.AndroidPacketGetter
import com.google.mediapipe.framework.MediaPipeException
import com.google.mediapipe.framework.Packet
import com.google.mediapipe.glutil.EglManager
import javax.microedition.khronos.egl.EGLContext

/**
 * Encapsulates logic of a media pipeline that implements the use case of virtual background effect
 * creation.
 *
 * @param inputType Configures whether pipeline input data should be sent to the processor in form of
 * [android.graphics.SurfaceTexture] or [android.graphics.Bitmap].
 */
internal class PipelineCore(
    private val context: Context,
    segmentationMode: SegmentationMode = SegmentationMode.AUTO,
    private val fpsListener: FPSListener?,
    background: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888),
    gradingReference: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888),
    mode: PipelineMode = PipelineMode.NO_EFFECT,
    colorCorrectionMode: ColorCorrectionMode = ColorCorrectionMode.NO_FILTER_MODE,
    blurPower: Float = 0f,
    beautificationEnabled: Boolean = false,
    segmentationGap: Int = 0,
    faceDetectionGap: Int = 2,
    colorFilterStrength: Float = 0f,
    private val inputType: PipelineInputType,
    private var orientationChangeListener: OrientationChangeListener? = null
) {

    /**
     * These names must match the stream and side packet names declared in the graph files.
     */
    companion object PipelineConst {
        private const val GPU_INPUT_GRAPH_NAME = "mobile_gpu.binarypb"
        private const val CPU_INPUT_GRAPH_NAME = "mobile_cpu.binarypb"
        private const val GPU_INPUT_VIDEO_STREAM_NAME = "input_video"
        private const val CPU_INPUT_VIDEO_STREAM_NAME = "input_video_cpu"
        private const val INPUT_FLIP_STREAM_NAME = "flip_stream"
        private const val INPUT_ZOOM_LEVEL_STREAM_NAME = "zoom_level"
        private const val CPU_OUTPUT_VIDEO_STREAM_NAME = "output_video_cpu"
        private const val GPU_OUTPUT_VIDEO_STREAM_NAME = "output_video_gpu"
        private const val CALCULATOR_MODE = "calculator_mode"
        private const val BACKGROUND_IMAGE_STREAM = "background_image"
        private const val IMAGE_FILTER_STREAM = "image_filter"
        private const val LUT_SIZE_STREAM = "lut_size"
        private const val COLOR_GRADING_IMAGE_REF_STREAM = "color_grading_image"
        private const val COLOR_PALETTE_STREAM = "palette_image"
        private const val COLOR_CORRECTION_MODE = "color_correction_mode"
        private const val BLUR_REQUIRED = "blur_required"
        private const val BLUR_POWER = "blur_power"
        private const val ENABLE_BEAUTIFICATION = "enable_beautification"
        private const val BEAUTIFICATION_POWER = "beautification_power"
        private const val ALLOW_FACE_DETECTION_STREAM = "allow_face_detection_stream"
        private const val SEGMENTATION_REQUIRED = "segmentation_required"
        private const val ALLOW_SEGMENTATION_STREAM = "allow_segmentation_stream"
        private const val ORIENTATION_STREAM = "output_stream_number"
        private const val PREMODEL_ROTATION_STREAM = "premodel_rotation"
        private const val POSTMODEL_ROTATION_STREAM = "postmodel_rotation"
        private const val LOW_LIGHT_LUT_SIZE_STREAM = "low_light_lut_size"
        private const val ALLOW_LOW_LIGHT_STREAM = "allow_low_light_stream"
        private const val COLOR_FILTER_STRENGTH = "color_filter_strength"
        private const val IS_SHARPNESS_ENABLED = "is_sharpness_enabled"
        private const val SHARPNESS_POWER = "sharpness_power"
        private const val COLOR_CORRECTION_LUT_UPDATE_REQUIRED =
            "color_correction_lut_update_required"
        private const val COLOR_GRADING_LUT_UPDATE_REQUIRED = "color_grading_lut_update_required"
        private const val PRESET_LUT_UPDATE_REQUIRED = "preset_lut_update_required"
        private const val LOW_LIGHT_LUT_UPDATE_REQUIRED = "low_light_lut_update_required"
        private const val LUT_DATA_REQUIRED = "lut_data_required"
    }

    /**
     * Bitmap that should be set as background when effect is being removed on the input frame.
     */
    private val emptyPacketBitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /**
     * Mode that will be set to calculator in the beginning of the pipeline to handle further frame
     * processing with selected mode behaviour.
     *
     * @see [PipelineMode]
     */
    var mode: PipelineMode = mode

    /**
     * Mode that selects the behaviour for color correction in pipeline.
     *
     * @see [ColorCorrectionMode]
     */
    var colorCorrectionMode: ColorCorrectionMode = colorCorrectionMode

    /**
     * Sets the segmentation type to be performed on the input frame.
     *
     * @see [SegmentationMode]
     */
    var segmentationMode: SegmentationMode = segmentationMode
        set(mode) {
            // The handler keeps its own copy of the mode, so both must be updated together.
            field = mode
            orientationHandler.updateSegmentationMode(mode)
        }

    /**
     * Controls the strength of background blurring according to float value.
     *
     * @param power Float value from 0 to 1 that controls how much the background should be blurred.
     * 0 means that there will be no blur at all, 1 means maximum blur strength.
     */
    var blurPower: Float = blurPower
        set(power) {
            // Out-of-range values throw IllegalArgumentException and keep the previous value.
            // Values passed to the constructor do not go through this check.
            require((power in 0f..1f)) { "Blur power value must be between 0 and 1." }
            field = power
        }

    /**
     * Flag that enables or disables the beautification effect.
     */
    private var beautificationEnabled: Boolean = beautificationEnabled

    val isBeautificationEnabled: Boolean
        get() = beautificationEnabled

    /**
     * Number of frame after which segmentation executes. (For example, if the gap is 2,
     * the 3rd frames are segmented.)
     */
    var segmentationGap: Int = segmentationGap
        set(gapSize) {
            // Resetting the counter matters. Otherwise a count already above a smaller new gap
            // would never equal it and would never wrap. It also makes the next frame segmented
            // straight away.
            field = gapSize
            segmentationFrameCount = 0
        }

    /**
     * Number of frame after which face detection executes. (For example, if the gap is 2, the 3rd
     * frames are checked.)
     */
    var faceDetectionGap: Int = faceDetectionGap
        set(gapSize) {
            // Reset for the same reason as the segmentation counter: a count left above the new
            // gap would never wrap.
            field = gapSize
            faceDetectionFrameCount = 0
        }

    /**
     * Changes the strength of background color filters according to float value.
     *
     * @param strength Float value from 0 to 1 that controls the color filter strength.
     */
    var colorFilterStrength: Float = colorFilterStrength
        set(strength) {
            require(strength in 0f..1f) { "Color filter strength value must be between 0 and 1." }
            field = strength
        }

    /**
     * Defines whether vertical flip effect should be applied in pipeline.
     */
    @set:JvmSynthetic
    internal var verticalFlip: Boolean = true

    /**
     * Defines whether horizontal flip should be applied to the input frame.
     */
    @set:JvmSynthetic
    internal var horizontalFlip: Boolean = false

    /**
     * Defines the zoom parameter that specifies the working mode of tsvb pipeline node.
     */
    private var zoom: Float = 0f

    /**
     * A collection of side packets that should be sent to the calculator on the pipeline start.
     */
    private val sidePackets: HashMap<String, Packet> = HashMap()

    /**
     * Object that is responsible for creating and manipulating EGL Context inside the processor.
     */
    private val eglManager: EglManager = EglManager(null)

    /**
     * Defines whether the low light lut should be regenerated on the next frame.
     */
    private var isLowLightLutUpdateRequired: Boolean =
        (colorCorrectionMode == ColorCorrectionMode.LOW_LIGHT_MODE)

    /**
     * Bitmap image that is used as an alternative background image instead of camera frame.
     */
    private var background: Bitmap = background

    /**
     * Filter whose [CubeImageFilter] data is passed to the calculator.
     */
    var imageFilter: CubeImageFilter = CubeImageFilter()

    /**
     * Reference image used at the color grading stage.
     */
    private var gradingReference: Bitmap = gradingReference

    /**
     * ResourceProvider instance that binds to app resources.
     */
    private val resourceProvider: ResourceProvider = ResourceProvider(context)

    /**
     * Object that listens to device rotation and provides orientation related info to processor.
     */
    private val orientationHandler: OrientationHandler =
        OrientationHandler(context, segmentationMode, orientationChangeListener)

    /**
     * Color correction palette provided by [resourceProvider].
     */
    private val palette: Bitmap = resourceProvider.getColorCorrectionPalette()

    /**
     * Processor that implements whole frame processing pipeline.
     */
    private var processor: FrameProcessor? = null

    /**
     * The object to create packets.
     */
    private var packetCreator: AndroidPacketCreator? = null

    /** Frame counter and last report time used for FPS measurement. */
    private var fps = 0
    private var lastTime: Long = 0

    /**
     * Listener for callback that is fired when new frame is ready.
     */
    @set:JvmSynthetic
    internal var onFrameAvailableListener: OnFrameAvailableListener? = null

    /**
     * Counter used for gapped frame skipping during face detection stage.
     */
    private var faceDetectionFrameCount: Int = 0

    /**
     * Counter used for gapped frame skipping during segmentation stage.
     */
    private var segmentationFrameCount: Int = 0

    /**
     * Controls the strength of beautification type effect for person regions.
     */
    private var beautificationPower = 0f

    /**
     * Defines whether horizontal flip is applied to the input frame.
     */
    val isFlippedX: Boolean
        get() {
            return horizontalFlip
        }

    /**
     * Defines whether automatic generation of the lut candidate for grading function should be
     * skipped.
     */
    private var isGradingLutGenerated = false

    /**
     * Defines whether sharpening effect should be used.
     */
    private var isSharpnessEnabled: Boolean = false

    /**
     * Controls the strength of sharpening filter according to float value.
     *
     * @param strength Float value from 0 to 1 that controls how much the sharpening effect
     * should be applied. 0 means that there will be no effect at all, 1 means maximum sharpening
     * strength.
     */
    var sharpeningStrength: Float = 0f
        set(strength) {
            require((strength in 0f..1f)) {
                "Sharpening filter strength value must be between 0 and 1."
            }
            field = strength
        }

    /**
     * Defines the zoom parameter that specifies the working mode of tsvb pipeline node.
     */
    var zoomLevel: Int
        get() = (zoom * 100).toInt()
        set(zoomLevel) {
            // The zoom level is in hundredths, so 150 becomes 1.5f. The getter truncates, so a
            // zoom of 0.555f reads back as 55.
            zoom = zoomLevel / 100f
        }

    /**
     * EGL context used in pipeline processor. Can be used to create glSurfaceView that is the part
     * of glContext.
     */
    val eglContext: EGLContext
        get() = eglManager.context

    /**
     * Defines frame processor that is the core of realtime processing after surface creation.
     */
    val frameProcessor: FrameProcessor
        get() = processor ?: throw NullPointerException("Frame processor is not initialized!")

    init {
        initPipeline()
    }

    /**
     * Takes care of pipeline components initialization and configuration. The call is necessary
     * before start of processing.
     */
    private fun initPipeline() {

        // The handler is enabled first because every frame reads rotation values from it.
        orientationHandler.enable()

        // The graph and input stream depend on inputType, but output is always read from the CPU
        // stream.
        processor = FrameProcessor(
            context,
            eglManager.nativeContext,
            if (inputType == PipelineInputType.CPU_BITMAP) CPU_INPUT_GRAPH_NAME else GPU_INPUT_GRAPH_NAME,
            if (inputType == PipelineInputType.CPU_BITMAP) CPU_INPUT_VIDEO_STREAM_NAME else GPU_INPUT_VIDEO_STREAM_NAME,
            CPU_OUTPUT_VIDEO_STREAM_NAME
        )

        // Asynchronous graph errors are only logged and do not stop processing.
        processor?.setAsynchronousErrorListener { error: RuntimeException? ->
            Log.w("SelveNo", "Internal frame processor error")
            error?.message?.let { Log.w("SelveNo", it) }
        }
        // This must be assigned before initInputSidePackets, which skips the palette when
        // packetCreator is null.
        packetCreator = processor?.packetCreator

        initInputSidePackets()

        processor?.apply {
            if (inputType == PipelineInputType.CPU_BITMAP) {
                setVideoInputStreamCpu(CPU_INPUT_VIDEO_STREAM_NAME)
            }
            // Vertical flip is applied once at setup, so changing verticalFlip later has no effect
            // here.
            getVideoSurfaceOutput()?.setFlipY(verticalFlip)
            // Side packets must be set before processing starts, since the graph reads them only
            // once at start.
            setInputSidePackets(sidePackets)

            // Every control packet carries the frame's own timestamp so the graph pairs it with
            // that frame. A failure in any add skips the remaining packets and the counter updates
            // for this frame. It is only logged, so later frames still run. Each packet is new, so
            // it is added as consumable: the graph takes it over and releases it.
            setOnWillAddFrameListener { timestamp: Long ->
                try {
                    graph.addConsumablePacketToInputStream(
                        INPUT_FLIP_STREAM_NAME,
                        packetCreator.createBool(horizontalFlip),
                        timestamp
                    )
                    graph.addConsumablePacketToInputStream(
                        INPUT_ZOOM_LEVEL_STREAM_NAME,
                        packetCreator.createFloat32(zoom),
                        timestamp
                    )
                    graph.addConsumablePacketToInputStream(
                        CALCULATOR_MODE,
                        packetCreator.createInt32(mode.code),
                        timestamp
                    )
                    graph.addConsumablePacketToInputStream(
                        BLUR_REQUIRED,
                        packetCreator.createBool(mode == PipelineMode.BLUR),
                        timestamp
                    )
                    graph.addConsumablePacketToInputStream(
                        BLUR_POWER,
                        packetCreator.createFloat32(blurPower),
                        timestamp
                    )
                    // Face detection runs only on gap frames and only when zoom is non-zero, so a
                    // zoom of 0 turns it off entirely.
                    graph.addConsumablePacketToInputStream(
                        ALLOW_FACE_DETECTION_STREAM,
                        packetCreator.createBool((faceDetectionFrameCount == 0) and (zoom != 0f)),
                        timestamp
                    )
                    // Segmentation is needed for any effect other than NO_EFFECT and for
                    // beautification alone. The gap counter then decides which of those frames are
                    // actually segmented.
                    graph.addConsumablePacketToInputStream(
                        SEGMENTATION_REQUIRED,
                        packetCreator.createBool((mode != PipelineMode.NO_EFFECT) or beautificationEnabled),
                        timestamp
                    )
                    graph.addConsumablePacketToInputStream(
                        ALLOW_SEGMENTATION_STREAM,
                        packetCreator.createBool(segmentationFrameCount == 0),
                        timestamp
                    )
                    graph.addConsumablePacketToInputStream(
                        ENABLE_BEAUTIFICATION,
                        packetCreator.createBool(beautificationEnabled),
                        timestamp
                    )
                    graph.addConsumablePacketToInputStream(
                        BEAUTIFICATION_POWER,
                        packetCreator.createFloat32(beautificationPower),
                        timestamp
                    )
                    // Image packets are built fresh for each frame too. In REMOVE mode the 1x1
                    // placeholder is sent instead of the background.
                    graph.addConsumablePacketToInputStream(
                        BACKGROUND_IMAGE_STREAM,
                        packetCreator.createRgbaImageFrame(
                            if (mode == PipelineMode.REMOVE) emptyPacketBitmap else background
                        ),
                        timestamp
                    )
                    graph.addConsumablePacketToInputStream(
                        IMAGE_FILTER_STREAM,
                        packetCreator.createInt32Array(imageFilter.filterData),
                        timestamp
                    )
                    graph.addConsumablePacketToInputStream(
                        COLOR_GRADING_IMAGE_REF_STREAM,
                        packetCreator.createRgbaImageFrame(gradingReference),
                        timestamp
                    )

                    graph.addConsumablePacketToInputStream(
                        COLOR_CORRECTION_MODE,
                        packetCreator.createInt32(colorCorrectionMode.code),
                        timestamp
                    )

                    /** Size of image filter lut. */
                    val lutSize = when (colorCorrectionMode) {
                        ColorCorrectionMode.NO_FILTER_MODE -> 0

                        ColorCorrectionMode.COLOR_CORRECTION_MODE -> 33

                        ColorCorrectionMode.COLOR_GRADING_MODE -> 33

                        ColorCorrectionMode.PRESET_MODE -> imageFilter.filterSize

                        ColorCorrectionMode.LOW_LIGHT_MODE -> 33
                    }

                    graph.addConsumablePacketToInputStream(
                        LUT_SIZE_STREAM,
                        packetCreator.createInt32(lutSize),
                        timestamp
                    )

                    // Each counter cycles from 0 up to its gap and back to 0. With gap 2 it runs
                    // 0, 1, 2, 0, so every third frame is allowed. With gap 0 every frame is
                    // allowed. The counters advance only after this frame's allow packets have
                    // been sent.
                    faceDetectionFrameCount = if (faceDetectionFrameCount != faceDetectionGap) {
                        faceDetectionFrameCount + 1
                    } else 0
                    segmentationFrameCount = if (segmentationFrameCount != segmentationGap) {
                        segmentationFrameCount + 1
                    } else 0

                    graph.addConsumablePacketToInputStream(
                        PREMODEL_ROTATION_STREAM,
                        packetCreator.createInt32(orientationHandler.requireBeforeRotation()),
                        timestamp
                    )

                    graph.addConsumablePacketToInputStream(
                        POSTMODEL_ROTATION_STREAM,
                        packetCreator.createInt32(orientationHandler.requireAfterRotation()),
                        timestamp
                    )

                    graph.addConsumablePacketToInputStream(
                        ORIENTATION_STREAM,
                        packetCreator.createInt32(orientationHandler.requireFactOrientation()),
                        timestamp
                    )

                    // The low-light LUT size is sent on every frame even when low-light mode is
                    // off.
                    graph.addConsumablePacketToInputStream(
                        LOW_LIGHT_LUT_SIZE_STREAM,
                        packetCreator.createInt32(33),
                        timestamp
                    )

                    graph.addConsumablePacketToInputStream(
                        ALLOW_LOW_LIGHT_STREAM,
                        packetCreator.createBool(colorCorrectionMode == ColorCorrectionMode.LOW_LIGHT_MODE),
                        timestamp
                    )

                    graph.addConsumablePacketToInputStream(
                        LOW_LIGHT_LUT_UPDATE_REQUIRED,
                        packetCreator.createBool(isLowLightLutUpdateRequired),
                        timestamp
                    )

                    // Unlike grading and low light, the color correction LUT update is requested
                    // on every frame while that mode is active.
                    graph.addConsumablePacketToInputStream(
                        COLOR_CORRECTION_LUT_UPDATE_REQUIRED,
                        packetCreator.createBool(colorCorrectionMode == ColorCorrectionMode.COLOR_CORRECTION_MODE),
                        timestamp
                    )

                    graph.addConsumablePacketToInputStream(
                        COLOR_GRADING_LUT_UPDATE_REQUIRED,
                        packetCreator.createBool((colorCorrectionMode == ColorCorrectionMode.COLOR_GRADING_MODE) and !isGradingLutGenerated),
                        timestamp
                    )

                    graph.addConsumablePacketToInputStream(
                        PRESET_LUT_UPDATE_REQUIRED,
                        packetCreator.createBool(colorCorrectionMode == ColorCorrectionMode.PRESET_MODE),
                        timestamp
                    )

                    // LUT data is needed whenever any color filter mode is active.
                    graph.addConsumablePacketToInputStream(
                        LUT_DATA_REQUIRED,
                        packetCreator.createBool(colorCorrectionMode != ColorCorrectionMode.NO_FILTER_MODE),
                        timestamp
                    )

                    // The grading flag is set once a frame in COLOR_GRADING_MODE has requested the
                    // LUT, so switching to that mode later requests it on its first frame.
                    if (colorCorrectionMode == ColorCorrectionMode.COLOR_GRADING_MODE) {
                        isGradingLutGenerated = true
                    }

                    // The low-light update is one-shot: it is requested on a single frame and then
                    // cleared until updateLowLightLut arms it again.
                    isLowLightLutUpdateRequired = false

                    graph.addConsumablePacketToInputStream(
                        COLOR_FILTER_STRENGTH,
                        packetCreator.createFloat32(colorFilterStrength),
                        timestamp
                    )

                    graph.addConsumablePacketToInputStream(
                        IS_SHARPNESS_ENABLED,
                        packetCreator.createBool(isSharpnessEnabled),
                        timestamp
                    )

                    graph.addConsumablePacketToInputStream(
                        SHARPNESS_POWER,
                        packetCreator.createFloat32(sharpeningStrength),
                        timestamp
                    )
                } catch (e: MediaPipeException) {
                    Log.e("MEDIAPIPE", e.statusMessage)
                }
            }

            // Output frames are counted and reported once more than 1000 ms have passed since the
            // last report. At about 30 frames per second it reports about 30. Because lastTime
            // starts at 0, the first frame reports 1.
            fpsListener?.let { listener ->
                addPacketCallback(CPU_OUTPUT_VIDEO_STREAM_NAME) {
                    val currentTime = System.currentTimeMillis()
                    fps++
                    if (currentTime > (lastTime + 1000)) {
                        listener.onFPSChanged(fps)
                        lastTime = currentTime
                        fps = 0
                    }
                }
            }

            // This is registered separately from the FPS callback, so frames are delivered whether
            // or not an FPS listener exists.
            addPacketCallback(CPU_OUTPUT_VIDEO_STREAM_NAME) { packet: Packet ->
                onFrameAvailableListener?.onNewFrame(
                    AndroidPacketGetter.getBitmapFromRgba(packet),
                    packet.timestamp
                )
            }

        }
    }

    /**
     * Method that should be called when PipelineCore is no longer needed. It cleans up all the used
     * resourced and references and also nullifies the processor object.
     */
    fun release() {
        // Teardown order matters. The per-frame listener is removed and the surface detached
        // before the processor closes, so no packets are added to a closing graph. The EGL manager
        // is released last because the processor runs on its context.
        orientationHandler.disable()

        onFrameAvailableListener = null

        processor?.setOnWillAddFrameListener(null)

        processor?.getVideoSurfaceOutput()?.setSurface(null)

        processor?.close()
        processor = null

        eglManager.release()
    }

    /**
     * Passing null detaches the output surface.
     */
    fun setSurface(surface: Surface?) {
        processor?.getVideoSurfaceOutput()?.setSurface(surface)
    }

    /**
     * Fills the [sidePackets] collection which should be sent into MediaPipe graph on start.
     */
    private fun initInputSidePackets() {
        // The palette is sent once as an RGB side packet, not per frame like the other images.
        packetCreator?.also { packetCreator ->
            sidePackets[COLOR_PALETTE_STREAM] = packetCreator.createRgbImageFrame(palette)
        }
    }

    /**
     * Sets the background image that will be used at the background replacement stage.
     */
    fun setBackground(bitmap: Bitmap) {
        // The bitmap is copied into the current background's config as immutable, so later changes
        // to the caller's bitmap do not reach the pipeline.
        background = bitmap.copy(background.config!!, false)
    }

    /**
     * Sets the reference image that would be used at the color grading stage.
     */
    fun setGradingReferenceImage(bitmap: Bitmap) {
        // A wrong config only produces a warning; the bitmap is still used.
        if (bitmap.config != Bitmap.Config.ARGB_8888) {
            Log.w(
                "SelveNo",
                "Wrong bitmap config. It must be ARGB_8888."
            )
        }
        // sameAs also compares dimensions, and the stored reference is 700x700. Any other size
        // therefore always counts as a new reference and triggers LUT regeneration.
        if (!bitmap.sameAs(gradingReference)) {
            // The reference is scaled without filtering, and the grading LUT is requested again on
            // the next frame.
            gradingReference = Bitmap.createScaledBitmap(bitmap, 700, 700, false)
            isGradingLutGenerated = false
        }
    }

    /**
     * There is no range check here; the value is passed to the graph as is on the next frame.
     */
    fun setBeautificationPower(power: Float) {
        beautificationPower = power
    }

    fun enableBeautification(enable: Boolean) {
        this.beautificationEnabled = enable
    }

    /**
     * The request takes effect on the next frame and is cleared after that frame.
     */
    fun updateLowLightLut() {
        isLowLightLutUpdateRequired = true
    }

    fun enableSharpening(sharpnessEnabled: Boolean) {
        isSharpnessEnabled = sharpnessEnabled
    }

    @JvmSynthetic
    fun setOrientationChangeListener(listener: OrientationChangeListener?) {
        orientationHandler.setOrientationChangedListener(listener)
    }
}
