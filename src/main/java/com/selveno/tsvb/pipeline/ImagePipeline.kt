package com.selveno.tsvb.pipeline

import android.graphics.Bitmap
import android.media.Image
import com.selveno.tsvb.frame.Frame

/**
 * This pipeline is designed to work with static images
 */
interface ImagePipeline: BasePipeline {

    /**
     * Processes bitmap image
     * @param frame bitmap image to process
     */
    fun process(frame: Bitmap)

    /**
     * Processes bitmap image
     * @param frame bitmap image to process
     * @param timestamp frame timestamp
     */
    fun process(frame: Bitmap, timestamp: Long)

    /**
     * Processes media image with YUV_420_888 format.
     * @param frame media image to process
     */
    @Deprecated("Use methods for bitmap/image instance directly")
    fun process(frame: Image) { throw NotImplementedError("This process() call is deprecated and not supported by this pipeline") }

    /**
     * Processes media image with YUV_420_888 format.
     * @param frame media image to process
     * @param timestamp frame timestamp
     */
    @Deprecated("Use methods for bitmap/image instance directly")
    fun process(frame: Image, timestamp: Long) { throw NotImplementedError("This process() call is deprecated and not supported by this pipeline") }

    /**
     * The default body throws NotImplementedError, so any implementation that still accepts Frame
     * input must override this method. Bitmap and Image callers never reach this path.
     */
    @Deprecated("Use methods for bitmap/image instance directly")
    fun process(frame: Frame) { throw NotImplementedError("This process() call is deprecated and not supported by this pipeline") }
}


/**
 * 1. Create instance of pipeline
 * 2. Set output to any Android surface (for example surface from MediaCodec, MediaRecorder, SurfaceView)
 * 3. Process frames
 * 4. Remember to release pipeline
 */
