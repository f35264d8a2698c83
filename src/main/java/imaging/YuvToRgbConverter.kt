/*
 * Converts YUV_420_888 camera frames to opaque ARGB pixels with BT.601 limited-range formulas.
 * Only the area that both the image and the bitmap cover is written.
 */
package imaging

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image

/** Converts a camera frame in YUV_420_888 into an ARGB_8888 bitmap of the same size. */
class YuvToRgbConverter(context: Context) {
    private var pixels = IntArray(0)

    fun yuvToRgb(image: Image, output: Bitmap) {
        require(image.format == ImageFormat.YUV_420_888) { "Unsupported image format ${image.format}" }
        val width = minOf(image.width, output.width)
        val height = minOf(image.height, output.height)
        // The pixel array is reused across frames and reallocated only when the covered size
        // changes.
        if (pixels.size != width * height) pixels = IntArray(width * height)
        val (yPlane, uPlane, vPlane) = image.planes
        val y = yPlane.buffer
        val u = uPlane.buffer
        val v = vPlane.buffer
        for (row in 0 until height) {
            for (col in 0 until width) {
                val luma = (y.get(row * yPlane.rowStride + col * yPlane.pixelStride).toInt() and 0xFF) - 16
                // Each chroma sample covers a 2 by 2 block, so row and column are halved; the
                // strides handle both planar and interleaved layouts.
                val chroma = (row / 2) * uPlane.rowStride + (col / 2) * uPlane.pixelStride
                val cb = (u.get(chroma).toInt() and 0xFF) - 128
                val cr = (v.get((row / 2) * vPlane.rowStride + (col / 2) * vPlane.pixelStride).toInt() and 0xFF) - 128
                // Worked values: a Y byte of 16 with both chroma bytes at 128 gives l of 0, which
                // is black. A Y byte of 235 gives l of about 254.9, so r, g and b are all 254.
                val l = 1.164f * maxOf(luma, 0)
                val r = (l + 1.596f * cr).toInt().coerceIn(0, 255)
                val g = (l - 0.813f * cr - 0.391f * cb).toInt().coerceIn(0, 255)
                val b = (l + 2.018f * cb).toInt().coerceIn(0, 255)
                pixels[row * width + col] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height)
    }
}
