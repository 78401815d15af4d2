// Stand-in for MediaPipe's CameraXPreviewHelper (the camera is a device, not rebuilt here). Once
// the lifecycle owner is STARTED it reports a preview texture to the started listener, then
// produces a preview frame about every 33 ms on the main looper until the owner stops.
package com.google.mediapipe.components;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public class CameraXPreviewHelper extends CameraHelper {
    private static final long FRAME_INTERVAL_MS = 33;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean landscape = false;
    private PreviewTexture previewTexture;

    private final Runnable produceFrame = new Runnable() {
        @Override
        public void run() {
            previewTexture.frameAvailable();
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public void setLandscapeOrientation(boolean landscapeOrientation) {
        landscape = landscapeOrientation;
    }

    /** A phone's sensor is landscape, so portrait use gets rotated frames. */
    public boolean isCameraRotated() {
        return !landscape;
    }

    public void startCamera(Context context, LifecycleOwner lifecycleOwner, CameraFacing cameraFacing,
                            Size targetSize) {
        lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_START) {
                if (previewTexture == null) {
                    previewTexture = new PreviewTexture();
                    if (onCameraStartedListener != null) {
                        onCameraStartedListener.onCameraStarted(previewTexture);
                    }
                }
                handler.removeCallbacks(produceFrame);
                handler.postDelayed(produceFrame, FRAME_INTERVAL_MS);
            } else if (event == Lifecycle.Event.ON_STOP) {
                handler.removeCallbacks(produceFrame);
            }
        });
    }

    /** The preview texture: it tells its frame listener of each new camera frame. */
    private static class PreviewTexture extends SurfaceTexture {
        private OnFrameAvailableListener listener;

        PreviewTexture() {
            super(0);
        }

        @Override
        public void setOnFrameAvailableListener(OnFrameAvailableListener listener) {
            this.listener = listener;
        }

        void frameAvailable() {
            if (listener != null) {
                listener.onFrameAvailable(this);
            }
        }
    }
}
