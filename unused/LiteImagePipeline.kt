/*
 * Runs Bitmap frames through a MediaPipe GPU graph loaded from a binary graph file, and lets
 * callers change the pipeline mode, blur power, foreground size, background image and segmentation
 * mode between frames. Each frame enters through process(Bitmap), and just before the graph
 * accepts it the will-add-frame listener pushes the current value of each of those settings onto
 * its own input stream, stamped with that frame's timestamp. Output goes two ways: the GPU stream
 * is drawn to the surface given to setOutputSurface, and the CPU stream reaches packet callbacks
 * that hand bitmaps to the frame listener and count frames for the FPS listener. release() shuts
 * all of this down, after which frames are ignored and frameProcessor throws.
 */
package com.selveno.tsvb.pipeline

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.view.Surface
import com.selveno.tsvb.BuildConfig
import com.selveno.tsvb.FPSListener
import com.selveno.tsvb.ResourceProvider
import com.selveno.tsvb.frame.Frame
import com.selveno.tsvb.models.CubeImageFilter
import com.google.mediapipe.components.FrameProcessor
import com.google.mediapipe.framework.AndroidPacketCreator
import com.google.mediapipe.framework.AndroidPacketGetter
import com.google.mediapipe.framework.Packet
import com.google.mediapipe.glutil.EglManager
import java.util.HashMap

class LiteImagePipeline(
    context: Context,
    private var segmentationMode: SegmentationMode = SegmentationMode.PORTRAIT,
    private var background: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888),
    private var backgroundReplaceMode: PipelineMode = PipelineMode.NO_EFFECT,
    private var blurPower: Float = 0.0f,
    private var foregroundAreaSize: Float = -1.0f,
    fpsListener: FPSListener? = null,
) : ImagePipeline {

    companion object PipelineConst {
        private const val SEGMENTATION_GRAPH_NAME = "lite_mobile_gpu.binarypb"
        private const val INPUT_VIDEO_STREAM_NAME = "input_video_cpu"
        private const val CALCULATOR_MODE = "calculator_mode"
        private const val BLUR_POWER = "blur_power"
        private const val FOREGROUND_AREA_SIZE = "foreground_area_size"
        private const val BACKGROUND_IMAGE_STREAM = "background_image"
        private const val ORIENTATION_STREAM = "output_stream_number"
        private const val GPU_OUTPUT_VIDEO_STREAM_NAME = "output_video_gpu"
        private const val CPU_OUTPUT_VIDEO_STREAM_NAME = "output_video_cpu"
        private const val WATERMARK_IMAGE = "watermark_image"
        private const val USE_WATERMARK = "use_watermark"
    }

    /**
     * Property order matters here: the EGL manager must exist before the processor, which is built
     * on its native context, and packetCreator below must come after the processor.
     */
    private var eglManager: EglManager = EglManager(null)
    private val sidePackets: HashMap<String, Packet> = HashMap()
    private val resourceProvider = ResourceProvider(context)
    /**
     * A 1x1 placeholder sent as the background image while the mode is REMOVE; release() recycles
     * it.
     */
    private var emptyPacketBitmap: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var watermark: Bitmap? = resourceProvider.watermark

    private var processor: FrameProcessor? = com.google.mediapipe.components.FrameProcessor(
        context,
        eglManager.nativeContext,
        SEGMENTATION_GRAPH_NAME,
        INPUT_VIDEO_STREAM_NAME,
        GPU_OUTPUT_VIDEO_STREAM_NAME
    )
    /**
     * Any use after release() throws here, because release() sets processor to null.
     */
    private val frameProcessor: FrameProcessor
        get() = processor ?: throw NullPointerException("Frame processor is not initialized!")

    private val packetCreator: AndroidPacketCreator = frameProcessor.packetCreator

    /**
     * Stamps each input frame and its setting packets; it goes up by one per frame, so timestamps
     * stay strictly increasing.
     */
    private var timestamp = 0L

    /**
     * numberOfFps counts CPU output packets since the last report, and lastTime is when that
     * report was made.
     */
    private var numberOfFps = 0

    private var lastTime = 0L

    private var onFrameAvailableListener: OnFrameAvailableListener? = null

    private var isPipelineReleased = false

    init {
        // Side packets are fixed for the life of the graph, so the watermark image and its flag
        // are set once, before any frame is sent.
        val watermarkSidePacket = packetCreator.createRgbaImageFrame(watermark)
        sidePackets[WATERMARK_IMAGE] = watermarkSidePacket

        // The watermark flag is 1 when BuildConfig.IS_DEMO_VERSION is true and 0 otherwise.
        sidePackets[USE_WATERMARK] =
            packetCreator.createInt32(if (BuildConfig.IS_DEMO_VERSION) 1 else 0)

        with(frameProcessor) {
            setVideoInputStreamCpu(INPUT_VIDEO_STREAM_NAME)
            setInputSidePackets(sidePackets)
            videoSurfaceOutput.setFlipY(true)

            // Runs once per frame with that frame's timestamp, so each setting packet lines up
            // with its frame. Setter changes therefore take effect on the next frame, not the
            // current one.
            setOnWillAddFrameListener { timestamp: Long ->
                graph.addConsumablePacketToInputStream(
                    CALCULATOR_MODE,
                    packetCreator.createInt32(backgroundReplaceMode.code),
                    timestamp
                )
                graph.addConsumablePacketToInputStream(
                    BLUR_POWER,
                    packetCreator.createFloat32(blurPower),
                    timestamp
                )
                graph.addConsumablePacketToInputStream(
                    FOREGROUND_AREA_SIZE,
                    packetCreator.createFloat32(foregroundAreaSize),
                    timestamp
                )
                // In REMOVE mode the placeholder bitmap is sent in place of the background, so the
                // background stream still gets a packet for this timestamp.
                graph.addConsumablePacketToInputStream(
                    BACKGROUND_IMAGE_STREAM,
                    packetCreator.createRgbaImageFrame(
                        if (backgroundReplaceMode == PipelineMode.REMOVE) {
                            emptyPacketBitmap
                        } else {
                            background
                        }
                    ),
                    timestamp
                )
                // AUTO and PORTRAIT both send 1, and LANDSCAPE sends 2.
                val orientation = when (segmentationMode) {
                    SegmentationMode.AUTO -> 1
                    SegmentationMode.PORTRAIT -> 1
                    SegmentationMode.LANDSCAPE -> 2
                }
                graph.addConsumablePacketToInputStream(
                    ORIENTATION_STREAM,
                    packetCreator.createInt32(orientation),
                    timestamp
                )
            }
            // Bitmaps are built from the CPU output only while a frame listener is set, so no
            // conversion happens without one.
            addPacketCallback(CPU_OUTPUT_VIDEO_STREAM_NAME) { packet: Packet ->
                onFrameAvailableListener?.let {
                    val outputBitmap = AndroidPacketGetter.getBitmapFromRgba(packet)
                    it.onNewFrame(outputBitmap)
                }
            }
        }

        if (fpsListener != null) {
            // This callback is a second one on the CPU output stream. Because lastTime starts at
            // 0, the first packet reports 1 at once. After that it counts frames until more than
            // 1000 ms pass. For example, 30 packets in the next window give onFPSChanged(30), and
            // the count resets to 0.
            frameProcessor.addPacketCallback(CPU_OUTPUT_VIDEO_STREAM_NAME) { packet: Packet ->
                val currentTimeMs = System.currentTimeMillis()
                numberOfFps++

                if (currentTimeMs > lastTime + 1000) {
                    fpsListener.onFPSChanged(numberOfFps)
                    lastTime = currentTimeMs
                    numberOfFps = 0
                }
            }
        }
    }

    override fun process(frame: Frame) {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    /**
     * Once the pipeline is released, frames are dropped here instead of reaching the processor.
     */
    override fun process(frame: Bitmap) {
        if (isPipelineReleased) return
        frameProcessor.onNewFrame(frame, timestamp)
        timestamp++
    }

    override fun process(frame: Image) {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun getMode(): PipelineMode = backgroundReplaceMode

    override fun getBlurPower(): Float = blurPower

    override fun getForegroundSize(): Float = foregroundAreaSize

    override fun getSegmentationGap(): Int {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun getFaceDetectionGap(): Int {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun isFlippedX(): Boolean {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun getZoomLevel(): Int {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun getImageFilter(): CubeImageFilter {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun isBeautificationEnabled(): Boolean {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun isLowLightEnabled(): Boolean {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun getColorCorrectionMode(): ColorCorrectionMode {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun getColorFilterStrength(): Float {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun getSegmentationMode(): SegmentationMode = segmentationMode

    override fun getLowLightFilterStrength(): Float {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    /**
     * This setter and the others for blur, foreground size, segmentation mode and background only
     * store the value. The will-add-frame listener reads it when the next frame arrives.
     */
    override fun setMode(mode: PipelineMode) {
        backgroundReplaceMode = mode
    }

    override fun setBlurPower(power: Float) {
        blurPower = power
    }

    override fun setForegroundSize(size: Float) {
        foregroundAreaSize = size
    }

    override fun setSegmentationGap(gapSize: Int) {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun setFaceDetectionGap(gapSize: Int) {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun setFlipX(horizontalFlip: Boolean) {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun setZoomLevel(zoomLevel: Int) {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun setBeautificationPower(power: Int) {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    /**
     * Passing null detaches the GPU output from any surface, as release() does.
     */
    override fun setOutputSurface(surface: Surface?) {
        frameProcessor.videoSurfaceOutput.setSurface(surface)
    }

    override fun setOnFrameAvailableListener(listener: OnFrameAvailableListener?) {
        onFrameAvailableListener = listener
    }

    override fun setOrientationChangeListener(listener: OrientationChangeListener?) {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun enableBeautification(enable: Boolean) {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun enableLowLight(enable: Boolean) {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun updateLowLightLut() {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun setColorCorrectionMode(mode: ColorCorrectionMode) {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun setColorFilterStrength(strength: Float) {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun setLowLightFilterStrength(strength: Float) {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun setSegmentationMode(mode: SegmentationMode) {
        segmentationMode = mode
    }

    override fun setBackground(bitmap: Bitmap) {
        background = bitmap
    }

    override fun setColorGradingReferenceImage(bitmap: Bitmap) {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    /**
     * The order matters. The flag is set first so that process() stops sending frames. Next the
     * surface and listener are detached, and the processor is closed before the EGL context it was
     * created on is released. The bitmaps used by the graph are recycled last.
     */
    override fun release() {
        isPipelineReleased = true
        processor?.videoSurfaceOutput?.setSurface(null)
        onFrameAvailableListener = null
        processor?.close()
        processor = null
        eglManager.release()
        watermark?.recycle()
        watermark = null
        emptyPacketBitmap?.recycle()
        emptyPacketBitmap = null
    }

    override fun setImageFilter(filter: CubeImageFilter) {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun enableSharpening(sharpnessEnabled: Boolean) {
        TODO("This option is not supported in LiteImagePipeline.")    }

    override fun setSharpeningStrength(strength: Float) {
        TODO("This option is not supported in LiteImagePipeline.")
    }

    override fun getSharpeningStrength(): Float {
        TODO("This option is not supported in LiteImagePipeline.")
    }
}
