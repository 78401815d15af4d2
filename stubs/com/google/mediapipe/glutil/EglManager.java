// Stand-in for MediaPipe's EglManager (MediaPipe's Android framework is not on Maven Central):
// it hands out a context handle and, when asked, an EGLContext object; no EGL work is done.
package com.google.mediapipe.glutil;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EglManager {
    private static long lastHandle = 0;

    private final long nativeContext;
    private EGLContext context;

    public EglManager(Object parentContext) {
        synchronized (EglManager.class) {
            nativeContext = ++lastHandle;
        }
    }

    public long getNativeContext() {
        return nativeContext;
    }

    public EGLContext getContext() {
        if (context == null) {
            context = new EGLContext() {
                @Override
                public GL getGL() {
                    return null;
                }
            };
        }
        return context;
    }

    public void release() {
        context = null;
    }
}
