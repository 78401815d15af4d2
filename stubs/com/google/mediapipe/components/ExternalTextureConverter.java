// Stand-in for MediaPipe's ExternalTextureConverter (GL work of the renderer, not rebuilt here):
// each frame of the attached camera texture reaches the consumer as a width x height bitmap,
// with increasing timestamps, until the consumer is removed or the converter closed.
package com.google.mediapipe.components;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import javax.microedition.khronos.egl.EGLContext;

public class ExternalTextureConverter {
    private FrameProcessor consumer;
    private SurfaceTexture surfaceTexture;
    private long lastTimestamp = Long.MIN_VALUE;

    public ExternalTextureConverter(EGLContext parentContext) {
    }

    /** Flipping is GL work of the renderer: the bitmaps handed on are blank. */
    public void setFlipY(boolean flip) {
    }

    public void setConsumer(FrameProcessor consumer) {
        this.consumer = consumer;
    }

    public void removeConsumer(FrameProcessor consumer) {
        if (this.consumer == consumer) {
            this.consumer = null;
        }
    }

    public void setSurfaceTextureAndAttachToGLContext(SurfaceTexture texture, int width, int height) {
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
        }
        surfaceTexture = texture;
        texture.setOnFrameAvailableListener(frameTexture -> {
            if (consumer != null) {
                lastTimestamp = Math.max(lastTimestamp + 1, SystemClock.elapsedRealtimeNanos() / 1000);
                consumer.onNewFrame(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), lastTimestamp);
            }
        });
    }

    public void close() {
        consumer = null;
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture = null;
        }
    }
}
