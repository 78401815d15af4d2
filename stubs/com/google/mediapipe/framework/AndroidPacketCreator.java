// Stand-in for MediaPipe's AndroidPacketCreator: each packet holds its value; an image packet
// holds a copy of the bitmap, as the real one copies the pixels into the graph.
package com.google.mediapipe.framework;

import android.graphics.Bitmap;

public class AndroidPacketCreator {

    public Packet createInt32(int value) {
        return new Packet(value);
    }

    public Packet createFloat32(float value) {
        return new Packet(value);
    }

    public Packet createBool(boolean value) {
        return new Packet(value);
    }

    public Packet createInt32Array(int[] data) {
        return new Packet(data.clone());
    }

    public Packet createRgbaImageFrame(Bitmap bitmap) {
        return new Packet(bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    public Packet createRgbImageFrame(Bitmap bitmap) {
        return new Packet(bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }
}
