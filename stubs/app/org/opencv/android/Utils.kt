// Stand-in for OpenCV's Android-only org.opencv.android.Utils, which no desktop OpenCV build
// has: converts an ARGB_8888 bitmap to a 4-channel RGBA Mat, and a 1- or 4-channel Mat back.
package org.opencv.android

import android.graphics.Bitmap
import android.graphics.Color
import org.opencv.core.CvType
import org.opencv.core.Mat

/**
 * Copies pixels through packed ARGB ints; a one-channel Mat becomes opaque gray.
 */
object Utils {
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val rgba = ByteArray(pixels.size * 4)
        pixels.forEachIndexed { i, pixel ->
            rgba[4 * i] = Color.red(pixel).toByte()
            rgba[4 * i + 1] = Color.green(pixel).toByte()
            rgba[4 * i + 2] = Color.blue(pixel).toByte()
            rgba[4 * i + 3] = Color.alpha(pixel).toByte()
        }
        mat.create(bitmap.height, bitmap.width, CvType.CV_8UC4)
        mat.put(0, 0, rgba)
    }

    @JvmStatic
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        val channels = mat.channels()
        val bytes = ByteArray(mat.rows() * mat.cols() * channels)
        mat.get(0, 0, bytes)
        val pixels = IntArray(mat.rows() * mat.cols()) { i ->
            fun channel(c: Int) = bytes[i * channels + c].toInt() and 0xFF
            if (channels == 1) Color.rgb(channel(0), channel(0), channel(0))
            else Color.argb(channel(3), channel(0), channel(1), channel(2))
        }
        // No size check here; OpenCV asserts the bitmap matches the Mat.
        bitmap.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows())
    }
}
