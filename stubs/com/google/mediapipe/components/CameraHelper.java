// Stand-in for MediaPipe's CameraHelper (the camera is a device, not rebuilt here): the camera
// facings and the listener told when the camera has started.
package com.google.mediapipe.components;

import android.graphics.SurfaceTexture;

public abstract class CameraHelper {

    public enum CameraFacing {
        FRONT,
        BACK
    }

    public interface OnCameraStartedListener {
        void onCameraStarted(SurfaceTexture surfaceTexture);
    }

    protected OnCameraStartedListener onCameraStartedListener;

    public void setOnCameraStartedListener(OnCameraStartedListener listener) {
        onCameraStartedListener = listener;
    }
}
