/*
 * Decides whether the device can run Vision. It checks for OpenCL or Mali GLES library files on
 * disk, and it reads the GPU vendor and renderer strings from a short-lived EGL context.
 * isGpuSupported owns that context for its whole run, so the gpu and renderer getters are only
 * meant to be read while it is current.
 */
package com.mapbox.vision.mobile.core.utils

import android.opengl.GLES20
import android.os.Build
import com.mapbox.vision.gl.EglCore
import com.mapbox.vision.gl.OffscreenSurface
import com.mapbox.vision.utils.VisionLogger
import java.io.File
import java.util.Locale

internal object SystemInfoUtils {

    /**
     * True from API 24 (N) on. In that case VideoPlayer.Impl.onFrameDecoded passes the
     * Allocation's ByteBuffer straight to setFrameDirect and makes no copy.
     */
    @JvmStatic
    internal val IS_DIRECT_BUFFER_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    /**
     * Each entry is matched as a substring of the upper-cased renderer string. The match is tried
     * only after checkGpu finds the family name.
     */
    private val whitelistAdreno = listOf(
        "510",
        "512",
        "530",
        "610",
        "612",
        "615",
        "616",
        "618",
        "620",
        "540",
        "630",
        "640",
        "650",
        "675",
        "680",
        "685"
    )
    private val whitelistMali = listOf(
        "G51",
        "G52",
        "G71",
        "T880",
        "G72",
        "G76",
        "G57",
        "G77"
    )
    private val whitelistPowerVr = listOf(
        "GE8100",
        "GE8300",
        "GE8310",
        "GE8320",
        "GE8322",
        "GM9446"
    )

    /**
     * Both checks run before the &&, so the log line reports each result.
     */
    fun isVisionSupported(): Boolean {
        val isOpenClSupported = isOpenClSupported()
        val isGpuSupported = isGpuSupported()

        val result = isOpenClSupported && isGpuSupported
        if (!result) {
            VisionLogger.e(
                javaClass.simpleName ?: "Anonymous class",
                "Vision is not supported! OpenCL support - $isOpenClSupported. GPU support - $isGpuSupported."
            )
        }

        return result
    }

    /**
     * True if at least one of these paths exists. No library is loaded.
     */
    private fun isOpenClSupported(): Boolean {
        return arrayOf(
            File("/system/vendor/lib/libOpenCL.so"),
            File("/system/lib/libOpenCL.so"),
            File("/system/vendor/lib64/libOpenCL.so"),
            File("/system/lib64/libOpenCL.so"),
            File("/system/vendor/lib/egl/libGLES_mali.so"),
            File("/system/lib/egl/libGLES_mali.so"),
            File("/system/vendor/lib64/egl/libGLES_mali.so"),
            File("/system/lib64/egl/libGLES_mali.so")
        ).any { it.exists() }
    }

    fun obtainSystemInfo(): String = "PRODUCT = ${Build.PRODUCT}; " +
            "DEVICE = ${Build.DEVICE}; " +
            "BOARD = ${Build.BOARD};" +
            "MANUFACTURER = ${Build.MANUFACTURER}; " +
            "BRAND = ${Build.BRAND}; " +
            "MODEL = ${Build.MODEL}; " +
            "BOOTLOADER = ${Build.BOOTLOADER}; " +
            "Open Cl Supported = ${isOpenClSupported()}"

    /**
     * Example: for renderer "ADRENO 530" and gpu "ADRENO", the list entry "530" is found, so the
     * result is true. If the family name is absent, the list is never scanned.
     */
    private fun checkGpu(renderer: String, whitelist: List<String>, gpu: String): Boolean {
        return if (renderer.contains(gpu)) {
            for (type in whitelist) {
                if (renderer.contains(type)) {
                    return true
                }
            }
            false
        } else {
            false
        }
    }

    /**
     * A null from glGetString becomes an empty string, and checkGpu then returns false.
     */
    private val gpu: String
        get() = GLES20.glGetString(GLES20.GL_VENDOR).orEmpty().toUpperCase(Locale.US)

    private val renderer: String
        get() = GLES20.glGetString(GLES20.GL_RENDERER).orEmpty().toUpperCase(Locale.US)

    /**
     * Calls never overlap, so only one EGL context from this method exists at a time.
     */
    @Synchronized
    private fun isGpuSupported(): Boolean {
        val eglCore = EglCore()
        // The 1x1 surface exists only so the context can be made current for glGetString.
        val offscreenSurface = OffscreenSurface(eglCore, 1, 1)
        // Even on this failure path, both objects are released and the GPU counts as unsupported.
        if (!offscreenSurface.makeCurrent()) {
            offscreenSurface.release()
            eglCore.release()
            return false
        }

        val gpu = gpu
        val renderer = renderer

        // The vendor must equal QUALCOMM or ARM exactly. Any other vendor falls through to the
        // PowerVR list.
        val isGpuSupported = when (gpu) {
            "QUALCOMM" -> {
                checkGpu(renderer, whitelistAdreno, "ADRENO")
            }
            "ARM" -> {
                checkGpu(renderer, whitelistMali, "MALI")
            }
            else -> {
                checkGpu(renderer, whitelistPowerVr, "POWERVR")
            }
        }

        if (!isGpuSupported) {
            VisionLogger.e(javaClass.simpleName ?: "Anonymous class", "$gpu - $renderer not supported!")
        }

        offscreenSurface.release()
        eglCore.release()

        return isGpuSupported
    }
}
