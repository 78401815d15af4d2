// Test class path only. Robolectric loads javax.microedition.khronos.egl.EGLContext from the class
// path, not from its sandbox, and EGLContext's static EGLImpl needs Android's native EGL library,
// which the JVM lacks. Standing first on the test class path, this EGLImpl lets the camera
// pipelines' EGLContext load; nothing draws with it.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL;

public class EGLImpl implements EGL {
}
