package com.mapbox.vision.gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface

/**
 * An OpenGL ES 2 context on the default display, sharing textures with [sharedContext] when one
 * is given. Its config can render to a video encoder's input surface. Where no context can be
 * made, [eglContext] is EGL_NO_CONTEXT (null where EGL is missing) and no surface can be made current.
 */
internal class EglCore(sharedContext: EGLContext? = null) {

    val eglDisplay: EGLDisplay? = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private var eglConfig: EGLConfig? = null
    var eglContext: EGLContext? = EGL14.EGL_NO_CONTEXT
        private set

    init {
        val version = IntArray(2)
        if (eglDisplay != null && eglDisplay != EGL14.EGL_NO_DISPLAY && EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            val attributes = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
            )
            if (EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) {
                eglConfig = configs[0]
                eglContext = EGL14.eglCreateContext(
                    eglDisplay, configs[0], sharedContext ?: EGL14.EGL_NO_CONTEXT,
                    intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
                )
            }
        }
    }

    /**
     * A surface that draws into [surface] (a Surface or SurfaceTexture).
     */
    fun createWindowSurface(surface: Any?): EGLSurface? =
        EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, intArrayOf(EGL14.EGL_NONE), 0)

    /**
     * An off-screen surface of [width] x [height] pixels.
     */
    fun createOffscreenSurface(width: Int, height: Int): EGLSurface? =
        EGL14.eglCreatePbufferSurface(
            eglDisplay, eglConfig,
            intArrayOf(EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE), 0
        )

    /**
     * Makes this context current on this thread, drawing to [surface]; false when it can't.
     */
    fun makeCurrent(surface: EGLSurface?): Boolean =
        eglContext != null && eglContext != EGL14.EGL_NO_CONTEXT && surface != null && surface != EGL14.EGL_NO_SURFACE &&
            EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext)

    /**
     * Shows what was drawn to [surface].
     */
    fun swapBuffers(surface: EGLSurface?): Boolean = EGL14.eglSwapBuffers(eglDisplay, surface)

    /**
     * Stamps the next frame of [surface] with [nanos].
     */
    fun setPresentationTime(surface: EGLSurface?, nanos: Long) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, surface, nanos)
    }

    /**
     * Frees [surface].
     */
    fun releaseSurface(surface: EGLSurface?) {
        if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, surface)
        }
    }

    /**
     * Frees the context; surfaces made from it must be released first.
     */
    fun release() {
        if (eglDisplay != null && eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (eglContext != null && eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext)
            }
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(eglDisplay)
        }
        eglContext = EGL14.EGL_NO_CONTEXT
    }

    companion object {
        private const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
