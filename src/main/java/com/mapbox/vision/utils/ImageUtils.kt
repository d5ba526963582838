package com.mapbox.vision.utils

import android.graphics.Bitmap
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

internal object ImageUtils {

    /**
     * Writes [width] x [height] RGBA pixels from [buffer] to [path] as a PNG.
     */
    @Throws(IOException::class)
    fun saveRgbaPixels(buffer: ByteBuffer, width: Int, height: Int, path: String) {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        buffer.rewind()
        bitmap.copyPixelsFromBuffer(buffer)
        FileOutputStream(path).use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        bitmap.recycle()
    }
}
