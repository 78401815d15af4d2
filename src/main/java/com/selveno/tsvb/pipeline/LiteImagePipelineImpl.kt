/*
 * Runs bitmap frames through a CPU segmentation graph and returns processed frames through
 * callbacks. Before each frame enters the graph, a hook reads this object's mutable fields (mode,
 * blur, background, segmentation mode) and sends them as control packets stamped with that frame's
 * timestamp. Setters only change fields, so a change applies from the next frame on. Results from
 * the CPU output stream go to the frame listener and, when one is given, to an FPS counter. After
 * release() the processor reference is cleared and the frameProcessor getter throws.
 */
package com.selveno.tsvb.pipeline

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.Surface
import com.selveno.tsvb.FPSListener
import com.google.mediapipe.components.FrameProcessor
import com.google.mediapipe.framework.AndroidPacketCreator
import com.google.mediapipe.framework.AndroidPacketGetter
import com.google.mediapipe.framework.Packet
import com.google.mediapipe.glutil.EglManager

/**
 * Unless given, the background is a blank 100x100 ARGB bitmap and the mode is NO_EFFECT, so frames
 * pass without segmentation.
 */
class LiteImagePipelineImpl(
    context: Context,
    segmentationMode: SegmentationMode = SegmentationMode.PORTRAIT,
    background: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888),
    backgroundReplaceMode: PipelineMode = PipelineMode.NO_EFFECT,
    blurPower: Float = 0f,
    fpsListener: FPSListener? = null,
) : ImagePipeline {

    /**
     * These strings must match the stream and file names inside the graph asset, or packets go to
     * streams that do not exist.
     */
    companion object PipelineConst {
        private const val SEGMENTATION_GRAPH_NAME = "mobile_cpu_lite.binarypb"
        private const val INPUT_VIDEO_STREAM_NAME = "input_video_cpu"
        private const val CALCULATOR_MODE = "calculator_mode"
        private const val BLUR_POWER = "blur_power"
        private const val BACKGROUND_IMAGE_STREAM = "background_image"
        private const val ORIENTATION_STREAM = "output_stream_number"
        private const val SEGMENTATION_REQUIRED_STREAM = "segmentation_required"
        private const val GPU_OUTPUT_VIDEO_STREAM_NAME = "output_video_gpu"
        private const val CPU_OUTPUT_VIDEO_STREAM_NAME = "output_video_cpu"
    }

    override var segmentationMode: SegmentationMode = segmentationMode

    override var blurPower: Float = blurPower

    private var background = background

    private var backgroundReplaceMode = backgroundReplaceMode

    /**
     * The EGL manager is created with no parent context, and its native context is handed to the
     * frame processor, so it must outlive the processor.
     */
    private val eglManager = EglManager(null)

    private var processor:FrameProcessor? = null

    private val sidePackets: MutableMap<String, Packet> = HashMap()

    private val packetCreator:AndroidPacketCreator

    /**
     * Timestamp counter for the one-argument process(): it yields 0, 1, 2 and so on, since the
     * graph needs timestamps that increase per stream.
     */
    private var timestamp:Long = 0

    private var numberOfFps:Int = 0

    private var lastTime:Long = 0

    /**
     * Non-null view of processor for internal calls; it throws once release() has nulled the
     * field.
     */
    private val frameProcessor get() =  processor ?: throw NullPointerException("Frame processor is not initialized!")

    private var onFrameAvailableListener: OnFrameAvailableListener? = null

    // placeholder background image sent while in REMOVE mode
    private var emptyPacketBitmap: Bitmap? = null

    private var isPipelineReleased: Boolean = false

    init {
        processor = FrameProcessor(
            context,
            eglManager.nativeContext,
            SEGMENTATION_GRAPH_NAME,
            INPUT_VIDEO_STREAM_NAME,
            CPU_OUTPUT_VIDEO_STREAM_NAME
        )
        // A 1x1 bitmap is cheap to convert on every frame while the background is unused.
        emptyPacketBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        processor?.setAsynchronousErrorListener {
            Log.w("SelveNo", "Internal frame processor error")
            it.message?.let{message -> Log.w("SelveNo", message) }
        }
        packetCreator = frameProcessor.packetCreator

        frameProcessor.apply {
            setVideoInputStreamCpu(INPUT_VIDEO_STREAM_NAME)
            setInputSidePackets(sidePackets)
            videoSurfaceOutput.setFlipY(true)
            // Runs just before each frame is added, with `it` being that frame's timestamp; every
            // control packet reuses it so the graph pairs them with that exact frame.
            setOnWillAddFrameListener {
                graph.addConsumablePacketToInputStream(
                    CALCULATOR_MODE,
                    packetCreator.createInt32(this@LiteImagePipelineImpl.backgroundReplaceMode.code),
                    it
                )

                graph.addConsumablePacketToInputStream(
                    BLUR_POWER,
                    packetCreator.createFloat32(this@LiteImagePipelineImpl.blurPower),
                    it
                )
                // REMOVE mode sends the 1x1 placeholder instead of converting the full background
                // image each frame.
                graph.addConsumablePacketToInputStream(
                    BACKGROUND_IMAGE_STREAM,
                    packetCreator.createRgbaImageFrame(if(this@LiteImagePipelineImpl.backgroundReplaceMode == PipelineMode.REMOVE) emptyPacketBitmap else this@LiteImagePipelineImpl.background),
                    it
                )

                // The orientation code selects the graph's portrait or landscape branch.
                val streamNumber: Int = when (this@LiteImagePipelineImpl.segmentationMode) {
                    SegmentationMode.PORTRAIT -> DeviceOrientation.PORTRAIT.code
                    SegmentationMode.LANDSCAPE -> DeviceOrientation.LANDSCAPE.code
                    // AUTO uses the portrait stream
                    SegmentationMode.AUTO -> DeviceOrientation.PORTRAIT.code
                }
                graph.addConsumablePacketToInputStream(
                    ORIENTATION_STREAM,
                    packetCreator.createInt32(streamNumber),
                    it
                )

                // Segmentation runs for every mode except NO_EFFECT.
                graph.addConsumablePacketToInputStream(
                    SEGMENTATION_REQUIRED_STREAM,
                    packetCreator.createBool(this@LiteImagePipelineImpl.backgroundReplaceMode != PipelineMode.NO_EFFECT),
                    it
                )
            }
        }
        // The RGBA packet becomes a Bitmap, passed on with the packet's own timestamp, and only
        // while a listener is set.
        frameProcessor.addPacketCallback(CPU_OUTPUT_VIDEO_STREAM_NAME) { packet ->
            this.onFrameAvailableListener?.let {
                it.onNewFrame(AndroidPacketGetter.getBitmapFromRgba(packet), packet.timestamp)
            }
        }

        // Counts output frames and reports once more than 1000 ms have passed since the last
        // report, then starts over; for example, 30 frames within 1.02 s give onFPSChanged(30).
        fpsListener?.let { listener ->
            frameProcessor.addPacketCallback(
                CPU_OUTPUT_VIDEO_STREAM_NAME
            ) {
                val currentTimeMillis = System.currentTimeMillis()
                numberOfFps++
                if (currentTimeMillis > lastTime + 1000) {
                    listener.onFPSChanged(numberOfFps)
                    lastTime = currentTimeMillis
                    numberOfFps = 0
                }
            }
        }
    }

    /**
     * Frames that arrive after release() are dropped here, not passed to a cleared processor.
     */
    override fun process(frame: Bitmap) {
        if(!isPipelineReleased) {
            frameProcessor.onNewFrame(frame, timestamp)
            timestamp += 1
        }
    }

    /**
     * The caller supplies the timestamp, so the internal counter is neither used nor advanced.
     */
    override fun process(frame: Bitmap, timestamp: Long) {
        frameProcessor.onNewFrame(frame, timestamp)
    }

    /**
     * Read by the per-frame hook, so a new mode applies to the next frame added.
     */
    override var mode: PipelineMode
        get() = backgroundReplaceMode
        set(mode) {
            backgroundReplaceMode = mode
        }

    /**
     * Output drawn to this surface is flipped vertically, as set up in init.
     */
    override fun setOutputSurface(surface: Surface?) {
        frameProcessor.videoSurfaceOutput.setSurface(surface)
    }

    override fun setOnFrameAvailableListener(listener: OnFrameAvailableListener?) {
        onFrameAvailableListener = listener
    }

    override fun setBackground(bitmap: Bitmap) {
        background = bitmap
    }

    /**
     * The flag is set first so process() stops feeding frames, and the hook and surface are
     * detached before close. The EGL manager is released only after the processor that uses its
     * context is closed. The placeholder bitmap is recycled last, once nothing can send it.
     */
    override fun release() {
        isPipelineReleased = true
        processor?.setOnWillAddFrameListener(null)
        processor?.videoSurfaceOutput?.setSurface(null)
        onFrameAvailableListener = null
        processor?.close()
        processor = null
        eglManager.release()
        emptyPacketBitmap?.recycle()
        emptyPacketBitmap = null
    }
}
