/*
 * Pixelates the picked picture in place for the PictureToolActivity save flow. The bitmap is cut
 * into square blocks, and each block is painted with the mean colour of its own pixels.
 */
package com.ralrobex.pic_toolslibrary

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.tools.box.R

/** 马赛克: each square block of the picked picture is filled with its average colour. */
class PicturePixelActivity : PictureToolActivity(R.layout.activity_picture_pixel) {
    override fun change(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        // The block side is the longer side over 20, plus one, so it is never zero. For 1000×600
        // the block is 1000/20+1 = 51, giving 20 columns and 12 rows; the last column is 31 wide
        // and the last row 39 high.
        val block = maxOf(w, h) / 20 + 1
        val pixels = IntArray(w * h)
        // A single bulk copy with row stride w, so pixel (x, y) sits at index y*w+x.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        for (top in 0 until h step block) for (left in 0 until w step block) {
            val right = minOf(left + block, w)
            val bottom = minOf(top + block, h)
            var red = 0
            var green = 0
            var blue = 0
            for (y in top until bottom) for (x in left until right) {
                val color = pixels[y * w + x]
                red += Color.red(color)
                green += Color.green(color)
                blue += Color.blue(color)
            }
            // count is at least 1, because inside the loops right > left and bottom > top.
            val count = (right - left) * (bottom - top)
            // Color.rgb makes every block opaque, whatever the source alpha.
            paint.color = Color.rgb(red / count, green / count, blue / count)
            canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), paint)
        }
        return bitmap
    }
}
