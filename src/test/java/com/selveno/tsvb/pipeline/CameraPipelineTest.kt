/*
 * Exercises the full and lite camera pipelines under Robolectric, where frames are produced only
 * as the main looper's clock is advanced with idle. Frame, orientation and FPS listeners record
 * what reaches the app, while watch records each value sent on a named graph stream. Each test
 * changes a setting, idles long enough for a frame, then checks the last recorded value. Tests
 * that use tilt call addAccelerometer before creating the pipeline, because tilt needs the
 * device's accelerometer.
 */
package com.selveno.tsvb.pipeline

import android.graphics.Bitmap
import android.os.Looper
import android.util.Size
import com.selveno.tsvb.Camera
import com.selveno.tsvb.FPSListener
import com.selveno.tsvb.SDKFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CameraPipelineTest {

    private val factory = SDKFactory.create()

    /**
     * Advances the main looper's simulated clock by millis and runs the tasks that fall due, so
     * frames and setting changes happen during this call.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The returned list fills only as frames arrive, so callers read it after idling.
     */
    private fun sizesOf(pipeline: CameraPipeline): MutableList<Pair<Int, Int>> {
        val sizes = mutableListOf<Pair<Int, Int>>()
        pipeline.setOnFrameAvailableListener { frame, _ -> sizes += frame.width to frame.height }
        return sizes
    }

    /**
     * Records each orientation callback as orientation to rotation, so a test can count the calls
     * and see the rotation reported.
     */
    private class Orientations : OrientationChangeListener {
        val changes = mutableListOf<Pair<DeviceOrientation, Int>>()
        override fun onOrientationChanged(orientation: DeviceOrientation, rotation: Int) {
            changes += orientation to rotation
        }
    }

    /**
     * BACK camera at 64x48 in the default portrait configuration: frames come out with width and
     * height swapped, and setters, resolution changes and release all take effect without a
     * restart.
     */
    @Test
    fun cameraPipelineDeliversRotatedFramesTakesSettingsAndNewResolutions() {
        val pipeline = factory.createCameraPipeline(context, PipelineMode.BLUR, resolution = Size(64, 48), camera = Camera.BACK)
        val sizes = sizesOf(pipeline)
        val modes = pipeline.watch("calculator_mode")
        val blurPowers = pipeline.watch("blur_power")
        val backgrounds = pipeline.watch("background_image")
        pipeline.startPipeline()
        idle(100)

        // 100 ms of idling yields three frames, each 48x64 from the requested 64x48.
        assertEquals(List(3) { 48 to 64 }, sizes)
        // BLUR's code 1 is what the graph receives as calculator_mode.
        assertEquals(1, modes.last())

        // None of these setters restarts the pipeline; one 33 ms idle lets the next frame carry
        // mode code 2, blur power 0.3 and the 5-pixel-wide background.
        pipeline.mode = PipelineMode.REPLACE
        pipeline.blurPower = 0.3f
        pipeline.setBackground(bitmap(5, 5))
        idle(33)
        assertEquals(2, modes.last())
        assertEquals(0.3f, blurPowers.last())
        assertEquals(5, (backgrounds.last() as Bitmap).width)

        // Reads the private converter by reflection to check that setting the current resolution
        // again keeps the same converter object.
        val converter = pipeline.javaClass.getDeclaredField("converter").apply { isAccessible = true }
        val before = converter.get(pipeline)
        pipeline.setResolution(Size(64, 48))
        assertSame(before, converter.get(pipeline))

        sizes.clear()
        // A new size takes effect on the frames that follow, again swapped: 32x24 gives 24x32.
        pipeline.setResolution(Size(32, 24))
        idle(100)
        assertEquals(List(3) { 24 to 32 }, sizes)

        // After release, another 100 ms of idling adds no frames.
        pipeline.release()
        sizes.clear()
        idle(100)
        assertEquals(emptyList<Pair<Int, Int>>(), sizes)
    }

    /**
     * With the landscape qualifier, each camera delivers frames at the requested 64x48 without
     * swapping, one frame in 40 ms.
     */
    @Test
    fun landscapeConfigurationGivesFramesAsGivenFromEitherCamera() {
        // The qualifier holds for the rest of this test, so the pipeline for each camera sees
        // landscape.
        RuntimeEnvironment.setQualifiers("+land")
        for (camera in Camera.values()) {
            val pipeline = factory.createCameraPipeline(context, resolution = Size(64, 48), camera = camera)
            val sizes = sizesOf(pipeline)
            pipeline.startPipeline()
            idle(40)
            // The camera name is the failure message, so a failure names the camera.
            assertEquals(camera.name, listOf(64 to 48), sizes)
            pipeline.release()
        }
    }

    /**
     * Lite camera pipeline: one frame per 40 ms idle, each frame carrying the current settings,
     * and with PORTRAIT segmentation the graph gets the portrait code although the device is
     * tilted 90 degrees.
     */
    @Test
    fun liteCameraPipelineDeliversFramesAndTakesSettings() {
        // Added before the pipeline is created, so the pipeline can listen to the readings that
        // tilt sends.
        addAccelerometer()
        val pipeline = factory.createLiteCameraPipeline(
            context, PipelineMode.BLUR, blurPower = 0.5f, resolution = Size(64, 48),
            segmentationMode = SegmentationMode.PORTRAIT,
        )
        val sizes = sizesOf(pipeline)
        val modes = pipeline.watch("calculator_mode")
        val blurPowers = pipeline.watch("blur_power")
        val backgrounds = pipeline.watch("background_image")
        val orientations = pipeline.watch("output_stream_number")
        // Set up before start so it records every packet of the first frame.
        val packets = pipeline.packets()
        pipeline.startPipeline()
        tilt(90)
        idle(40)

        assertEquals(listOf(48 to 64), sizes)
        assertEquals(listOf(1), modes)
        assertEquals(listOf(0.5f), blurPowers)
        assertEquals(listOf(DeviceOrientation.PORTRAIT.code), orientations)
        // One frame sends nine packets on the named streams, and each ends with native handle 0,
        // released by the pipeline.
        assertTrue(packets.size == 9 && packets.all { it.nativeHandle == 0L })

        pipeline.mode = PipelineMode.REMOVE
        pipeline.blurPower = 0.8f
        // The fixed LANDSCAPE mode reaches output_stream_number only when a sensor reading
        // arrives, which is why a tilt follows.
        pipeline.segmentationMode = SegmentationMode.LANDSCAPE
        tilt(0) // the listener hears only a changed angle
        idle(33)
        assertEquals(3, modes.last())
        assertEquals(0.8f, blurPowers.last())
        // REMOVE sends a 1-pixel-wide background, not the one given at creation.
        assertEquals(1, (backgrounds.last() as Bitmap).width)
        assertEquals(DeviceOrientation.LANDSCAPE.code, orientations.last())

        // The lite pipeline takes the new size on its next frame, swapped to 24x32.
        pipeline.setResolution(Size(32, 24))
        idle(40)
        assertEquals(24 to 32, sizes.last())

        // Release stops delivery: the frame count stays the same across another 100 ms.
        pipeline.release()
        val count = sizes.size
        idle(100)
        assertEquals(count, sizes.size)
    }

    /**
     * For both pipelines created without a segmentation mode, a 90-degree tilt reaches the
     * listener once as LANDSCAPE with rotation 270, and the graph gets 270 before the model, 90
     * after it and output stream 2. After PORTRAIT is set, a tilt sends 0 and 0 with the portrait
     * code and no further callback.
     */
    @Test
    fun tiltReachesTheListenerAndTheGraphInAutoModeOnly() {
        addAccelerometer()
        for (lite in listOf(false, true)) {
            val listener = Orientations()
            val pipeline = if (lite) {
                factory.createLiteCameraPipeline(context, orientationChangeListener = listener)
            } else {
                factory.createCameraPipeline(context, orientationChangeListener = listener)
            }
            val before = pipeline.watch("premodel_rotation")
            val after = pipeline.watch("postmodel_rotation")
            val orientations = pipeline.watch("output_stream_number")
            pipeline.startPipeline()

            tilt(90)
            idle(33)
            // A flat reading (-1) brings no callback and leaves the sent values as they were; each
            // 33 ms idle yields one frame, so each list gains one entry per idle.
            tilt(-1)
            idle(33)
            assertEquals(listOf(DeviceOrientation.LANDSCAPE to 270), listener.changes)
            assertEquals(listOf(270, 270), before)
            assertEquals(listOf(90, 90), after)
            assertEquals(listOf(2, 2), orientations)

            pipeline.segmentationMode = SegmentationMode.PORTRAIT
            tilt(90)
            idle(33)
            assertEquals(1, listener.changes.size)
            assertEquals(0 to 0, before.last() to after.last())
            assertEquals(DeviceOrientation.PORTRAIT.code, orientations.last())
            pipeline.release()
        }
    }

    /**
     * For both pipelines, the FPS listener gets 1 and then 2.
     */
    @Test
    fun fpsListenerGetsTheCountOfFramesOnBothCameraPipelines() {
        for (lite in listOf(false, true)) {
            val counts = mutableListOf<Int>()
            val fpsListener = object : FPSListener {
                override fun onFPSChanged(fps: Int) {
                    counts += fps
                }
            }
            val pipeline = if (lite) {
                factory.createLiteCameraPipeline(context, fpsListener = fpsListener)
            } else {
                factory.createCameraPipeline(context, fpsListener = fpsListener)
            }
            pipeline.startPipeline()
            idle(70)
            // The real sleep lets more than a second pass before the frame that brings the second
            // report.
            Thread.sleep(1100)
            idle(33)

            assertEquals(listOf(1, 2), counts)
            pipeline.release()
        }
    }
}
