/*
 * Draws the typed text in red on the bitmap that PictureToolActivity hands over, or stops the save
 * with a toast when the text is blank.
 */
package com.ralrobex.pic_toolslibrary

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.EditText
import com.tools.box.R

/** 添加水印: the typed text is drawn at the bottom left of the picked picture. */
class ToolsWaterMarkActivity : PictureToolActivity(R.layout.activity_tools_water_mark) {
    override fun change(bitmap: Bitmap): Bitmap? {
        val text = findViewById<EditText>(R.id.water_text).text.toString()
        if (text.isBlank()) {
            toast("请输入水印文字")
            return null
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.RED
            // Text size scales with the picture. An 800-pixel-high picture gets 100-pixel text,
            // drawn 25 pixels from the left with its baseline at y = 750.
            textSize = bitmap.height / 8f
        }
        Canvas(bitmap).drawText(text, paint.textSize / 4, bitmap.height - paint.textSize / 2, paint)
        return bitmap
    }
}
