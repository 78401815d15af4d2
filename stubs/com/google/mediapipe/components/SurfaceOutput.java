// Stand-in for MediaPipe's SurfaceOutput: it holds the output surface and its flip; drawing on
// the surface is GL work of the renderer.
package com.google.mediapipe.components;

public class SurfaceOutput {
    private Object surface;
    private boolean flipY;

    public void setSurface(Object surface) {
        this.surface = surface;
    }

    public void setFlipY(boolean flip) {
        this.flipY = flip;
    }
}
