package com.mapbox.vision.gl

import android.opengl.EGLSurface

/**
 * An off-screen surface of [width] x [height] pixels in [eglCore]'s context.
 */
internal class OffscreenSurface(private val eglCore: EglCore, width: Int, height: Int) {

    private val eglSurface: EGLSurface? = eglCore.createOffscreenSurface(width, height)

    /**
     * Makes the context current on this surface; false when it can't.
     */
    fun makeCurrent(): Boolean = eglCore.makeCurrent(eglSurface)

    /**
     * Frees the surface.
     */
    fun release() {
        eglCore.releaseSurface(eglSurface)
    }
}
