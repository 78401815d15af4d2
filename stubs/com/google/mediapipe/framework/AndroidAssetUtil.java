// Stand-in for MediaPipe's AndroidAssetUtil: the native asset manager is part of the renderer,
// so there is nothing to initialize here.
package com.google.mediapipe.framework;

import android.content.Context;

public final class AndroidAssetUtil {
    private AndroidAssetUtil() {
    }

    public static boolean initializeNativeAssetManager(Context context) {
        return context != null;
    }
}
