/*
 * Encodes the typed text as a 400 by 400 QR code with ZXing and shows it as a bitmap; the UTF-8
 * hint keeps non-ASCII text such as Chinese intact. Empty input only shows a toast.
 */
package com.ralrobex.smalltoolslibrary

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.tools.box.R

/** 生成二维码: the typed text is shown as a QR code. */
class QRCodeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode)
        val input = findViewById<EditText>(R.id.qr_text)
        findViewById<View>(R.id.qr_make).setOnClickListener {
            val text = input.text.toString()
            if (text.isEmpty()) {
                Toast.makeText(this, "请输入二维码内容", Toast.LENGTH_SHORT).show()
            } else {
                findViewById<ImageView>(R.id.qr_image).setImageBitmap(qrCode(text, 400))
            }
        }
    }

    private fun qrCode(text: String, size: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        // Pixels are laid out row by row, so index it maps to column it % size and row it / size;
        // with size 400, index 401 is column 1, row 1.
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
