// Stand-in for MediaPipe's AndroidPacketGetter: reads the bitmap an image packet holds.
package com.google.mediapipe.framework;

import android.graphics.Bitmap;

public final class AndroidPacketGetter {
    private AndroidPacketGetter() {
    }

    public static Bitmap getBitmapFromRgba(Packet packet) {
        return (Bitmap) packet.getValue();
    }
}
