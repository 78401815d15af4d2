/*
 * Runs camera frames through a MediaPipe GPU graph loaded from an asset, feeds it per-frame
 * control values and hands the processed bitmaps to a listener. The constructor builds the
 * FrameProcessor on a shared EGL context, registers a hook that pushes mode, blur, background and
 * rotation packets for each frame, and creates a texture converter. startPipeline() starts
 * CameraX, whose started callback attaches the camera texture to the converter, and then connects
 * the converter to the processor. Mode, blur power and background are read again on every frame,
 * so a change applies from the next frame. After release() the frameProcessor getter throws, so no
 * other call may follow it.
 */
package com.selveno.tsvb.pipeline

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.util.Log
import android.util.Size
import android.view.Surface
import com.selveno.tsvb.Camera
import com.selveno.tsvb.FPSListener
import com.google.mediapipe.components.CameraHelper
import com.google.mediapipe.components.CameraXPreviewHelper
import com.google.mediapipe.components.ExternalTextureConverter
import com.google.mediapipe.components.FrameProcessor
import com.google.mediapipe.framework.AndroidAssetUtil
import com.google.mediapipe.framework.AndroidPacketCreator
import com.google.mediapipe.framework.AndroidPacketGetter
import com.google.mediapipe.framework.Packet
import com.google.mediapipe.glutil.EglManager

internal class LiteCameraPipelineImpl(
    private val context: Context,
    segmentationMode: SegmentationMode = SegmentationMode.AUTO,
    private var background: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888),
    private var pipelineMode: PipelineMode = PipelineMode.NO_EFFECT,
    override var blurPower: Float = 0f,
    private var resolution: Size = Size(1280, 720),
    private var cameraFacing: Camera = Camera.FRONT,
    orientationChangeListener: OrientationChangeListener? = null,
    fpsListener: FPSListener? = null
) : CameraPipeline {

    /**
     * Names of the graph's input and output streams, plus the graph asset that the processor loads
     * by name.
     */
    companion object PipelineConst {
        private const val SEGMENTATION_GRAPH_NAME = "mobile_gpu_lite.binarypb"
        private const val INPUT_VIDEO_STREAM_NAME = "input_video"
        private const val CALCULATOR_MODE = "calculator_mode"
        private const val BLUR_POWER = "blur_power"
        private const val BACKGROUND_IMAGE_STREAM = "background_image"
        private const val ORIENTATION_STREAM = "output_stream_number"
        private const val PREMODEL_ROTATION_STREAM = "premodel_rotation"
        private const val POSTMODEL_ROTATION_STREAM = "postmodel_rotation"
        private const val SEGMENTATION_REQUIRED_STREAM = "segmentation_required"
        private const val GPU_OUTPUT_VIDEO_STREAM_NAME = "output_video_gpu"
        private const val CPU_OUTPUT_VIDEO_STREAM_NAME = "output_video_cpu"
    }

    private var converter: ExternalTextureConverter? = null
    private var previewFrameTexture: SurfaceTexture? = null
    private var cameraHelper: CameraXPreviewHelper? = null
    private val cameraLifecycleOwner = CameraLifecycleOwner()
    private var eglManager = EglManager(null)
    private var processor: FrameProcessor? = null
    /**
     * Passed to the processor as its input side packets in init.
     */
    private val sidePackets = HashMap<String, Packet>()
    private val packetCreator: AndroidPacketCreator

    /**
     * Frame counter and the time of the last FPS report, used only by the FPS callback registered
     * in init.
     */
    private var numberOfFps = 0
    private var lastTime = 0L

    private var onFrameAvailableListener: OnFrameAvailableListener? = null
    /**
     * A 1x1 image sent on the background stream in REMOVE mode, so that stream still gets a packet
     * on every frame.
     */
    private var emptyPacketBitmap: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    /**
     * Applied to both the texture converter and the surface output, so both flip the same way.
     */
    private var verticalFlip = true

    /**
     * Set by startPipeline(). setResolution() checks it to decide whether to restart the camera.
     */
    private var isPipelineStarted = false

    private var orientationHandler = OrientationHandler(context, segmentationMode, orientationChangeListener)

    /**
     * The setter also passes the new mode to the orientation handler, which supplies the rotation
     * values sent on each frame.
     */
    override var segmentationMode: SegmentationMode = segmentationMode
        set(mode) {
            field = mode
            orientationHandler.updateSegmentationMode(mode)
        }

    init {
        // The native asset manager must be set up before FrameProcessor loads the graph asset by
        // name.
        AndroidAssetUtil.initializeNativeAssetManager(context)

        processor = FrameProcessor(
            context,
            eglManager.nativeContext,
            SEGMENTATION_GRAPH_NAME,
            INPUT_VIDEO_STREAM_NAME,
            CPU_OUTPUT_VIDEO_STREAM_NAME
        )

        // Asynchronous graph errors are only logged, with the message when there is one. Nothing
        // is rethrown.
        this.processor?.setAsynchronousErrorListener {
            Log.w("SelveNo", "Internal frame processor error")
            it.message?.let {
                Log.w("SelveNo", it)
            }
        }

        // Taken from the processor so the per-frame hook can build packets for this graph.
        packetCreator = frameProcessor.packetCreator

        frameProcessor.apply {

            setInputSidePackets(sidePackets)
            videoSurfaceOutput.setFlipY(verticalFlip)

            // Runs before each camera frame enters the graph. Every control stream gets a packet
            // at that frame's timestamp. If one call throws, the remaining packets for that frame
            // are skipped and the exception is printed.
            setOnWillAddFrameListener { timestamp ->
                try {
                    graph.addConsumablePacketToInputStream(
                        CALCULATOR_MODE,
                        packetCreator.createInt32(pipelineMode.code),
                        timestamp
                    )

                    graph.addConsumablePacketToInputStream(
                        BLUR_POWER,
                        packetCreator.createFloat32(blurPower),
                        timestamp
                    )

                    // For example, REMOVE sends the 1x1 empty bitmap, and every other mode sends
                    // the current background.
                    graph.addConsumablePacketToInputStream(
                        BACKGROUND_IMAGE_STREAM,
                        packetCreator.createRgbaImageFrame(
                            if (pipelineMode == PipelineMode.REMOVE) {
                                emptyPacketBitmap
                            } else {
                                background
                            }
                        ),
                        timestamp
                    )

                    graph.addConsumablePacketToInputStream(
                        ORIENTATION_STREAM,
                        packetCreator.createInt32(orientationHandler.requireFactOrientation()),
                        timestamp
                    )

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

                    // False only in NO_EFFECT mode, which tells the graph it can skip
                    // segmentation.
                    graph.addConsumablePacketToInputStream(
                        SEGMENTATION_REQUIRED_STREAM,
                        packetCreator.createBool(pipelineMode != PipelineMode.NO_EFFECT),
                        timestamp
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // When no listener is set, the safe call also skips the bitmap conversion, because the
            // arguments are never evaluated.
            addPacketCallback(CPU_OUTPUT_VIDEO_STREAM_NAME) {
                onFrameAvailableListener?.onNewFrame(
                    AndroidPacketGetter.getBitmapFromRgba(it),
                    it.timestamp
                )
            }
        }

        // The converter is built on the same EGL context as the processor, so the processor can
        // consume its textures.
        createTextureConverter()

        // Counts output frames and reports the count once more than 1000 ms have passed since the
        // last report. Because lastTime starts at 0, the first frame reports 1 at once. At 30 fps,
        // later reports are about 30.
        fpsListener?.let { listener ->
            frameProcessor.addPacketCallback(CPU_OUTPUT_VIDEO_STREAM_NAME) {
                val now = System.currentTimeMillis()

                ++numberOfFps

                if (now > lastTime + 1000) {
                    listener.onFPSChanged(numberOfFps)
                    lastTime = now
                    numberOfFps = 0
                }
            }
        }

        // Orientation tracking starts last, after the processor and its hook are in place.
        orientationHandler.enable()
    }

    /**
     * Throws after release(), because release() sets processor to null.
     */
    private val frameProcessor: FrameProcessor
        get() = processor ?: throw NullPointerException("Frame processor is not initialized!")

    /**
     * The camera texture attaches to the converter later, in the started callback. The processor
     * is set as the converter's consumer here.
     */
    override fun startPipeline() {
        startCamera()
        cameraLifecycleOwner.start()
        converter?.setConsumer(frameProcessor)
        isPipelineStarted = true
    }

    /**
     * The converter is rebuilt at the new size. The camera is restarted and the consumer
     * reattached only when the pipeline is running. Otherwise startPipeline() does both.
     */
    override fun setResolution(resolution: Size) {
        // A size equal to the current one changes nothing, so the converter and camera are not
        // rebuilt.
        if (resolution != this.resolution) {
            this.resolution = resolution
            createTextureConverter()
            if (isPipelineStarted) {
                startCamera()
                converter?.setConsumer(frameProcessor)
            }
        }
    }

    /**
     * Backed by pipelineMode, which the per-frame hook reads for the mode, background and
     * segmentation packets.
     */
    override var mode: PipelineMode
        get() = pipelineMode
        set(mode) {
            pipelineMode = mode
        }

    /**
     * A null surface detaches the output. After release() this call does nothing.
     */
    override fun setOutputSurface(surface: Surface?) {
        processor?.videoSurfaceOutput?.setSurface(surface)
    }

    override fun setOnFrameAvailableListener(listener: OnFrameAvailableListener?) {
        onFrameAvailableListener = listener
    }

    override fun setOrientationChangeListener(listener: OrientationChangeListener?) {
        orientationHandler.setOrientationChangedListener(listener)
    }

    override fun setBackground(bitmap: Bitmap) {
        background = bitmap
    }

    /**
     * The Lite pipeline always throws here.
     */
    override fun setColorGradingReferenceImage(bitmap: Bitmap) {
        throw NotImplementedError("This option is not supported in LitePipeline.")
    }

    /**
     * The frame hook is removed first, so no packets go into a graph that is closing. The
     * converter and processor are closed before the EGL manager is released, because both were
     * built on its context.
     */
    override fun release() {
        frameProcessor.setOnWillAddFrameListener(null)
        frameProcessor.videoSurfaceOutput.setSurface(null)
        cameraLifecycleOwner.stop()
        converter?.removeConsumer(frameProcessor)
        converter?.close()
        converter = null

        onFrameAvailableListener = null

        orientationHandler.disable()

        processor?.close()
        processor = null
        eglManager.release()
    }

    /**
     * Closes the old converter and detaches the processor before building the new one. The new
     * converter has no consumer, so callers must call setConsumer().
     */
    private fun createTextureConverter() {
        converter?.removeConsumer(frameProcessor)
        converter?.close()
        converter = null
        converter = ExternalTextureConverter(eglManager.context)
        converter?.setFlipY(verticalFlip)
    }

    /**
     * Creates a new helper on each call. The landscape flag comes from the current configuration.
     */
    private fun startCamera() {
        cameraHelper = CameraXPreviewHelper()

        cameraHelper?.setLandscapeOrientation(context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        // Runs once the camera is up. For example, a 1280x720 request on a rotated camera attaches
        // the texture at 720x1280.
        cameraHelper?.setOnCameraStartedListener { surfaceTexture ->
            val isCameraRotated = cameraHelper?.isCameraRotated ?: false
            previewFrameTexture = surfaceTexture!!

            // A rotated camera delivers frames with width and height swapped
            converter?.setSurfaceTextureAndAttachToGLContext(
                previewFrameTexture,
                if (isCameraRotated) resolution.height else resolution.width,
                if (isCameraRotated) resolution.width else resolution.height
            )
        }

        // Maps the SDK's facing value to MediaPipe's enum.
        val camera = when (cameraFacing) {
            Camera.FRONT -> CameraHelper.CameraFacing.FRONT
            Camera.BACK -> CameraHelper.CameraFacing.BACK
        }

        // The camera is bound to cameraLifecycleOwner, which startPipeline() starts and release()
        // stops.
        cameraHelper?.startCamera(context, cameraLifecycleOwner, camera, resolution)
    }
}
