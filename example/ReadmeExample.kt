import android.graphics.Bitmap
import android.graphics.Color
import com.selveno.tsvb.SDKFactory
import com.selveno.tsvb.pipeline.PipelineMode
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's example: an image pipeline in BLUR mode processes two bitmaps. Run it with
 * `mvn -B -ntp -Pexample test`; it runs under Robolectric and is not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val pipeline = SDKFactory.create().createImagePipeline(context, mode = PipelineMode.BLUR, blurPower = 0.5f)
        pipeline.setOnFrameAvailableListener { frame, timestamp ->
            println("frame ${frame.width}x${frame.height} at timestamp $timestamp")
        }

        val photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        pipeline.process(photo)
        pipeline.process(Bitmap.createScaledBitmap(photo, 320, 240, false))

        pipeline.release()
    }
}
