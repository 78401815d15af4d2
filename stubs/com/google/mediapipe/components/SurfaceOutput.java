// Stand-in for MediaPipe's SurfaceOutput: drawing on the output surface, flipped or not, is GL
// work of the renderer, so both calls are accepted and nothing is drawn.
package com.google.mediapipe.components;

public class SurfaceOutput {

    public void setSurface(Object surface) {
    }

    public void setFlipY(boolean flip) {
    }
}
