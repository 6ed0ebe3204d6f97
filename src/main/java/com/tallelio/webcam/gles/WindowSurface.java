/*
 * Wraps one EGL window surface made by an EglCore and passes each call on to that EglCore along
 * with it. The owner must call makeCurrent before drawing, setPresentationTime before the
 * swapBuffers whose frame it dates, and release when done.
 */
package com.tallelio.webcam.gles;

import android.opengl.EGLSurface;
import android.view.Surface;

/** An EGL window surface drawing into a Surface: the screen's, or an encoder's input. */
public class WindowSurface {
    private final EglCore mEglCore;
    /**
     * Handle returned by createWindowSurface; it stays fixed for the object's life and is the one
     * surface that every method passes on.
     */
    private final EGLSurface mEGLSurface;

    /** releaseSurface tells whether the Surface would be released with this one; none is here. */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mEGLSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    /** Destroys the EGL surface; the Surface itself stays its owner's. */
    public void release() {
        mEglCore.releaseSurface(mEGLSurface);
    }

    /** Sets the time, in nanoseconds, that the encoder gives the frame swapped next. */
    public void setPresentationTime(long nsecs) {
        mEglCore.setPresentationTime(mEGLSurface, nsecs);
    }
}
