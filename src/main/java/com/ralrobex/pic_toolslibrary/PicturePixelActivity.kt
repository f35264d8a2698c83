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
        val block = maxOf(w, h) / 20 + 1
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        for (top in 0 until h step block) for (left in 0 until w step block) {
            val rows = top until minOf(top + block, h)
            val cols = left until minOf(left + block, w)
            val colors = rows.flatMap { y -> cols.map { x -> pixels[y * w + x] } }
            paint.color = Color.rgb(colors.sumOf { Color.red(it) } / colors.size,
                colors.sumOf { Color.green(it) } / colors.size, colors.sumOf { Color.blue(it) } / colors.size)
            canvas.drawRect(left.toFloat(), top.toFloat(), (cols.last + 1).toFloat(), (rows.last + 1).toFloat(), paint)
        }
        return bitmap
    }
}
