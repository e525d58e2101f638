package com.pelmeria.natrender;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.HandlerThread;

/**
 * A thread with an OpenGL ES 2 context of its own, shared with another context, current on a
 * pbuffer surface. Work posted to its looper runs with that context current.
 */
public class GLRenderContext extends HandlerThread {

    private final EGLContext sharedContext;
    private final int width, height;
    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;
    private EGLSurface surface;

    public GLRenderContext (EGLContext sharedContext, int width, int height) {
        super("GLRenderContext");
        this.sharedContext = sharedContext;
        this.width = width;
        this.height = height;
    }

    /** Replaces the surface with one of the given size. Call it on this context's thread. */
    public void resize (int width, int height) {
        EGLSurface oldSurface = surface;
        surface = EGL14.eglCreatePbufferSurface(display, config, new int[] { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE }, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);
        if (oldSurface != null)
            EGL14.eglDestroySurface(display, oldSurface);
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    protected void onLooperPrepared () {
        // Runs on this thread before any posted work
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int version[] = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int attributes[] = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_NONE
        };
        EGLConfig configs[] = new EGLConfig[1];
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, new int[1], 0);
        config = configs[0];
        context = EGL14.eglCreateContext(display, config, sharedContext, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        resize(width, height);
    }

    @Override
    public void run () {
        super.run();
        // The looper has ended
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
    }
}
