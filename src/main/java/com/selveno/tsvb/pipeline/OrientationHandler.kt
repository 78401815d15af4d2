/*
 * Follows device tilt with an OrientationEventListener and turns each angle into a rotation and a
 * portrait or landscape orientation that callers poll through the require getters. In AUTO mode it
 * stores a rotation for before processing, one for after that depends on the UI configuration and
 * display rotation, and an orientation code, and it notifies the listener. In PORTRAIT or
 * LANDSCAPE mode the rotations are zeroed and the code follows the fixed mode. Values change only
 * while enabled and only when a sensor event arrives, so a new segmentation mode shows up on the
 * next event.
 */
package com.selveno.tsvb.pipeline

import android.content.Context
import android.content.res.Configuration
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager

class OrientationHandler(
    private val context: Context,
    private var segmentationMode: SegmentationMode,
    private var orientationChangeListener: OrientationChangeListener?
) {

    private var beforeRotation:Int = 0
    private var afterRotation:Int = 0

    private var sdkOrientation:Int = 0
    private val windowManager:WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private val orientationListener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(degrees: Int) {
            // A negative angle means the listener reports an unknown orientation, for example with
            // the device lying flat; the stored values stay as they were.
            if (degrees < 0) {
                return
            }

            if(segmentationMode == SegmentationMode.AUTO) {
                val currentOrientation = context.resources.configuration.orientation

                // Angles fall into 90-degree buckets centred on 0, 90, 180 and 270; for example,
                // 100 degrees gives ROTATE_270 and LANDSCAPE.
                val realRotation = when(degrees) {
                    in 315..360 -> ImageTransformation.ROTATE_0
                    in 0..44 -> ImageTransformation.ROTATE_0
                    in 45..134 -> ImageTransformation.ROTATE_270
                    in 135..224 -> ImageTransformation.ROTATE_180
                    in 225..314 -> ImageTransformation.ROTATE_90
                    else -> ImageTransformation.ROTATE_0
                }

                val realOrientation = when(degrees) {
                    in 315..360 -> DeviceOrientation.PORTRAIT
                    in 0..44 -> DeviceOrientation.PORTRAIT
                    in 45..134 -> DeviceOrientation.LANDSCAPE
                    in 135..224 ->DeviceOrientation.PORTRAIT
                    in 225..314 -> DeviceOrientation.LANDSCAPE
                    else -> DeviceOrientation.PORTRAIT
                }

                beforeRotation = realRotation.degree
                sdkOrientation = realOrientation.code
                // With a portrait UI, afterRotation is 360 minus beforeRotation, so an upright
                // device gives 360, not 0.
                if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    afterRotation = 360 - realRotation.degree
                } else {
                    // Display rotations other than 90 and 270 match no branch, so afterRotation
                    // keeps its previous value.
                    when (windowManager.defaultDisplay.rotation) {
                        Surface.ROTATION_90 -> afterRotation = when(realRotation) {
                            ImageTransformation.ROTATE_0 -> realRotation.degree + 90
                            ImageTransformation.ROTATE_90 -> realRotation.degree + 270
                            ImageTransformation.ROTATE_180 -> realRotation.degree + 90
                            ImageTransformation.ROTATE_270 -> realRotation.degree - 90
                        }
                        Surface.ROTATION_270 -> afterRotation = when(realRotation) {
                            ImageTransformation.ROTATE_0 -> realRotation.degree + 270
                            ImageTransformation.ROTATE_90 -> realRotation.degree + 90
                            ImageTransformation.ROTATE_180 -> realRotation.degree - 90
                            ImageTransformation.ROTATE_270 -> realRotation.degree - 270
                        }
                    }
                }
                // Called on every AUTO-mode event, even when neither value has changed.
                orientationChangeListener?.onOrientationChanged(realOrientation, realRotation.degree)
            } else {
                // Fixed modes need no rotation, and no listener is notified.
                beforeRotation = 0
                afterRotation = 0
                sdkOrientation = if(segmentationMode == SegmentationMode.PORTRAIT) {
                    DeviceOrientation.PORTRAIT.code
                } else {
                    DeviceOrientation.LANDSCAPE.code
                }
            }
        }
    }

    fun enable(){
        orientationListener.enable()
    }

    fun disable(){
        orientationListener.disable()
    }

    fun requireBeforeRotation():Int = beforeRotation

    fun requireAfterRotation():Int = afterRotation

    /**
     * Returns a DeviceOrientation code, either sensed in AUTO or fixed by the mode.
     */
    fun requireFactOrientation():Int = sdkOrientation

    fun updateSegmentationMode(segmentationMode: SegmentationMode){
        this.segmentationMode = segmentationMode
    }

    fun setOrientationChangedListener(listener: OrientationChangeListener?) {
        orientationChangeListener = listener
    }
}
