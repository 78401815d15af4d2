/*
 * Declares the controls every pipeline offers and gives each optional feature a fallback. Mode,
 * blur power, segmentation mode, output surface, frame listener, background and release have no
 * default and must be implemented. Every other property accessor and method has a default body
 * that throws NotImplementedError, so an implementation supports a feature only by overriding it.
 * Callers that touch an option must therefore expect NotImplementedError from any implementation
 * that has not overridden it.
 */
package com.selveno.tsvb.pipeline

import android.graphics.Bitmap
import android.view.Surface
import com.selveno.tsvb.models.CubeImageFilter

interface BasePipeline {
    var mode: PipelineMode
    var blurPower: Float

    /**
     * Both the getter and the setter throw by default, so even reading the value fails on a
     * pipeline that does not support it.
     */
    var segmentationGap: Int
        get() = throw NotImplementedError("SegmentationGap gap option is not supported by this pipeline")
        set(_) {
            throw NotImplementedError("SegmentationGap gap option is not supported by this pipeline")
        }

    var faceDetectionGap: Int
        get() = throw NotImplementedError("Face detection gap option is not supported by this pipeline")
        set(_) {
            throw NotImplementedError("Face detection gap option is not supported by this pipeline")
        }

    var segmentationMode: SegmentationMode

    /**
     * Read-only here; a pipeline changes it through setFlipX, and both default to throwing.
     */
    val isFlippedX: Boolean
        get() = throw NotImplementedError("Flip option is not supported by this pipeline")

    var zoomLevel: Int
        get() = throw NotImplementedError("Smart zoom option is not supported by this pipeline")
        set(_) {
            throw NotImplementedError("Smart zoom option is not supported by this pipeline")
        }

    var imageFilter: CubeImageFilter
        get() = throw NotImplementedError("Color correction option is not supported by this pipeline")
        set(_) {
            throw NotImplementedError("Color correction option is not supported by this pipeline")
        }

    /**
     * Read-only; the state is changed through enableBeautification, so an implementation that
     * supports one should override both.
     */
    val isBeautificationEnabled: Boolean
        get() = throw NotImplementedError("Beautification option is not supported by this pipeline")

    /**
     * The getter and setter messages differ in wording, but both throw the same
     * NotImplementedError type.
     */
    var colorCorrectionMode: ColorCorrectionMode
        get() = throw NotImplementedError("Color correction option is not supported by this pipeline")
        set(_) {
            throw NotImplementedError("ColorCorrection option is not supported by this pipeline")
        }

    var colorFilterStrength: Float
        get() = throw NotImplementedError("Color filter option is not supported by this pipeline")
        set(_) {
            throw NotImplementedError("ColorFilter option is not supported by this pipeline")
        }

    /**
     * The parameter is nullable, so passing null is part of the contract, and its meaning is left
     * to the implementation.
     */
    fun setOutputSurface(surface: Surface?)

    fun setOnFrameAvailableListener(listener: OnFrameAvailableListener?)

    fun setOrientationChangeListener(listener: OrientationChangeListener?) {
        throw NotImplementedError("Orientation change option is not supported by this pipeline")
    }

    fun setFlipX(horizontalFlip: Boolean) {
        throw NotImplementedError("Flip option is not supported by this pipeline")
    }

    fun setBeautificationPower(power: Float) {
        throw NotImplementedError("Beautification option is not supported by this pipeline")
    }

    fun enableBeautification(enable: Boolean) {
        throw NotImplementedError("Beautification option is not supported by this pipeline")
    }

    fun updateLowLightLut() {
        throw NotImplementedError("LowLight option is not supported by this pipeline")
    }

    fun setBackground(bitmap: Bitmap)

    fun setColorGradingReferenceImage(bitmap: Bitmap) {
        throw NotImplementedError("Color correction option is not supported by this pipeline")
    }

    /**
     * No default body, so every implementation must define its own teardown.
     */
    fun release()

    fun enableSharpening(sharpnessEnabled: Boolean) {
        throw NotImplementedError("Sharpening option is not supported by this pipeline")
    }

    var sharpeningStrength: Float
        get() = throw NotImplementedError("Sharpening option is not supported by this pipeline")
        set(_) {
            throw NotImplementedError("Sharpening option is not supported by this pipeline")
        }
}
