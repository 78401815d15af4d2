/*
 * Runs a camera-backed pipeline. A CameraX preview helper delivers camera frames into a
 * SurfaceTexture, and an ExternalTextureConverter attaches that texture to the core's EGL context
 * and feeds core.frameProcessor. Almost every option only forwards to PipelineCore, which holds
 * that state, so getters read back from the core. The call order is: construction, which builds
 * the converter; then startPipeline, which starts the camera, starts the lifecycle owner and
 * connects the consumer; then release, which disconnects and closes everything. setResolution
 * rebuilds the converter and, on a started pipeline, restarts the camera.
 */
package com.selveno.tsvb.pipeline

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface
import com.selveno.tsvb.Camera
import com.selveno.tsvb.FPSListener
import com.selveno.tsvb.models.CubeImageFilter
import com.google.mediapipe.components.CameraHelper
import com.google.mediapipe.components.CameraXPreviewHelper
import com.google.mediapipe.components.ExternalTextureConverter

/**
 * The default resolution is 1280x720, and it is passed as-is to the camera helper and the
 * converter.
 */
internal class CameraPipelineImpl(
    private val context: Context,
    segmentationMode: SegmentationMode,
    background: Bitmap,
    gradingReference: Bitmap,
    blurPower: Float,
    isBeautificationEnabled: Boolean,
    fpsListener: FPSListener?,
    mode: PipelineMode,
    colorCorrectionMode: ColorCorrectionMode,
    private var resolution: Size = Size(1280, 720),
    camera: Camera,
    segmentationGap: Int,
    faceDetectionGap: Int,
    colorFilterStrength: Float = 0.0f,
    private var orientationChangeListener: OrientationChangeListener? = null,
) : CameraPipeline {

    /**
     * Unlike the other options, this keeps its own backing field and also pushes each new value to
     * the core, so the getter returns the last value set here.
     */
    override var segmentationMode: SegmentationMode = segmentationMode
        set(value) {
            field = value

            core.segmentationMode = value
        }

    /**
     * Only startCamera reads this, to choose the front or back camera.
     */
    private var cameraFacing: Camera = camera

    private val cameraLifecycleOwner = CameraLifecycleOwner()
    /**
     * The core is built with GPU_FRAME input, so frames arrive as textures from the converter
     * rather than as CPU buffers.
     */
    private val core: PipelineCore = PipelineCore(
        context,
        segmentationMode,
        fpsListener,
        background,
        gradingReference,
        mode,
        colorCorrectionMode,
        blurPower,
        isBeautificationEnabled,
        segmentationGap,
        faceDetectionGap,
        colorFilterStrength,
        PipelineInputType.GPU_FRAME,
        orientationChangeListener
    )

    /**
     * Replaced by createTextureConverter on each resolution change, and set to null on release.
     */
    private var converter: ExternalTextureConverter? = null
    private var cameraHelper: CameraXPreviewHelper? = null
    private var previewFrameTexture: SurfaceTexture? = null

    /**
     * Set only by startPipeline; it decides whether setResolution restarts the camera or leaves
     * that for startPipeline.
     */
    private var isPipelineStarted = false

    /**
     * This init must stay below the core and converter declarations, because it needs
     * core.eglContext and would otherwise be undone by the null initializer of converter.
     */
    init {
        createTextureConverter()
    }

    override fun release() {
        // The consumer is detached before the converter is closed, so the frame processor stops
        // receiving frames first.
        converter?.removeConsumer(core.frameProcessor)

        core.onFrameAvailableListener = null
        orientationChangeListener = null

        converter?.close()
        converter = null
        cameraLifecycleOwner.stop()

        // Listeners are cleared and the camera lifecycle is stopped before the core is torn down.
        core.release()
    }

    override fun enableSharpening(sharpnessEnabled: Boolean) {
        core.enableSharpening(sharpnessEnabled)
    }

    override var sharpeningStrength: Float
        get() = core.sharpeningStrength
        set(value) {
            core.sharpeningStrength = value
        }

    override fun startPipeline() {
        // The camera is bound to cameraLifecycleOwner before the owner is started, and the
        // converter gets its consumer only after that.
        startCamera()
        cameraLifecycleOwner.start()

        converter?.setConsumer(core.frameProcessor)

        isPipelineStarted = true
    }

    override fun setOutputSurface(surface: Surface?) {
        core.setSurface(surface)
    }

    override fun setFlipX(horizontalFlip: Boolean) {
        core.horizontalFlip = horizontalFlip
    }

    override var zoomLevel: Int
        get() = core.zoomLevel
        set(value) {
            core.zoomLevel = value
        }

    override fun setBeautificationPower(power: Float) {
        core.setBeautificationPower(power)
    }


    override var mode: PipelineMode
        get() = core.mode
        set(value) {
            core.mode = value
        }

    override var blurPower: Float
        get() = core.blurPower
        set(blurPower) {
            core.blurPower = blurPower
        }

    override var segmentationGap: Int
        get() = core.segmentationGap
        set(segmentationGap) {
            core.segmentationGap = segmentationGap
        }

    override var faceDetectionGap: Int
        get() = core.faceDetectionGap
        set(value) {
            core.faceDetectionGap = value
        }

    override fun setResolution(resolution: Size) {
        // An equal size is a no-op. A new size builds a new converter and, once started, a new
        // camera helper.
        if (resolution != this.resolution) {
            this.resolution = resolution

            // For example, going from 1280x720 to 1920x1080 closes the old converter and creates a
            // new one on the same EGL context.
            createTextureConverter()

            // Before start, the camera and the consumer are left for startPipeline.
            if (isPipelineStarted) {
                startCamera()
                converter?.setConsumer(core.frameProcessor)
            }
        }
    }

    override val isFlippedX: Boolean
        get() = core.isFlippedX

    override var imageFilter: CubeImageFilter
        get() = core.imageFilter
        set(value) {
            core.imageFilter = value
        }

    override val isBeautificationEnabled: Boolean
        get() = core.isBeautificationEnabled

    override var colorCorrectionMode: ColorCorrectionMode
        get() = core.colorCorrectionMode
        set(value) {
            core.colorCorrectionMode = value
        }

    override var colorFilterStrength: Float
        get() = core.colorFilterStrength
        set(value) {
            core.colorFilterStrength = value
        }

    override fun enableBeautification(enable: Boolean) {
        core.enableBeautification(enable)
    }

    override fun updateLowLightLut() {
        core.updateLowLightLut()
    }

    override fun setBackground(bitmap: Bitmap) {
        core.setBackground(bitmap)
    }

    override fun setColorGradingReferenceImage(bitmap: Bitmap) {
        core.setGradingReferenceImage(bitmap)
    }

    override fun setOnFrameAvailableListener(listener: OnFrameAvailableListener?) {
        core.onFrameAvailableListener = listener
    }

    override fun setOrientationChangeListener(listener: OrientationChangeListener?) {
        core.setOrientationChangeListener(listener)
    }

    private fun createTextureConverter() {
        // The old converter is detached and closed before its replacement is created, so two
        // converters never feed the frame processor at once.
        converter?.removeConsumer(core.frameProcessor)
        converter?.close()
        converter = null

        converter = ExternalTextureConverter(core.eglContext)
        // The vertical flip is copied from the core only at creation; a later change to
        // core.verticalFlip reaches the converter only on the next rebuild.
        converter?.setFlipY(core.verticalFlip)
    }

    private fun startCamera() {
        // Each start creates a new helper and replaces the previous reference.
        cameraHelper = CameraXPreviewHelper()
        // Orientation is sampled when the camera starts. A later rotation applies only after the
        // next startCamera, via setResolution on a started pipeline.
        cameraHelper?.setLandscapeOrientation(context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        cameraHelper?.setOnCameraStartedListener { surfaceTexture ->
            val isCameraRotated: Boolean = cameraHelper?.isCameraRotated ?: false
            // The non-null assertion throws if the camera reports a null texture.
            previewFrameTexture = surfaceTexture!!



            // When the camera is rotated, width and height are swapped. For example, 1280x720
            // becomes 720 wide and 1280 high, so the texture matches the rotated frames.
            converter?.setSurfaceTextureAndAttachToGLContext(
                previewFrameTexture,
                if (isCameraRotated) resolution.height else resolution.width,
                if (isCameraRotated) resolution.width else resolution.height
            )
        }

        // Because this when is an expression with no else branch, any new Camera value needs a
        // branch added here.
        val sourceCamera: CameraHelper.CameraFacing = when (cameraFacing) {
            Camera.FRONT -> CameraHelper.CameraFacing.FRONT
            Camera.BACK -> CameraHelper.CameraFacing.BACK
        }

        // Starting is asynchronous: the texture is attached only when the started listener above
        // fires.
        cameraHelper?.startCamera(context, cameraLifecycleOwner, sourceCamera, resolution)
    }
}
