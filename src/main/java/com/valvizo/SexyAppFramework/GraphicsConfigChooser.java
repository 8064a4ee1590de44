/*
 * Gives GLSurfaceView a single EGL config. The constructor builds the attribute list once, and
 * each chooseConfig call asks EGL for one match and throws when there is none.
 */
package com.valvizo.SexyAppFramework;

import android.opengl.GLSurfaceView;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the first EGL config with at least the given channel, depth and stencil sizes that can
 * render with the given OpenGL ES version.
 */
public class GraphicsConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * Renderable-type bits that EGL10 does not define.
     */
    private static final int EGL_OPENGL_ES2_BIT = 0x4;
    private static final int EGL_OPENGL_ES3_BIT = 0x40;

    private final int[] mAttributes;

    public GraphicsConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil, int glesVersion) {
        // Key-value pairs ended by EGL_NONE. EGL treats each size as a minimum, so asking for
        // alpha 0 may still return a config with alpha 8. A glesVersion of 3 or more asks for ES3;
        // anything lower asks for ES2.
        mAttributes = new int[] {
                EGL10.EGL_RED_SIZE, red,
                EGL10.EGL_GREEN_SIZE, green,
                EGL10.EGL_BLUE_SIZE, blue,
                EGL10.EGL_ALPHA_SIZE, alpha,
                EGL10.EGL_DEPTH_SIZE, depth,
                EGL10.EGL_STENCIL_SIZE, stencil,
                EGL10.EGL_RENDERABLE_TYPE, glesVersion >= 3 ? EGL_OPENGL_ES3_BIT : EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one config; EGL sorts its matches, so this is its first choice. A false
        // return and zero matches both throw, with the attributes in the message.
        if (!egl.eglChooseConfig(display, mAttributes, configs, 1, count) || count[0] == 0) {
            throw new IllegalArgumentException("No EGL config matches " + Arrays.toString(mAttributes));
        }
        return configs[0];
    }
}
