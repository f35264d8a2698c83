package com.ralrobex.scanlibrary.img

import android.content.Context
import android.graphics.Bitmap

object ImageUtils {
    fun saveBitmapGallery(context: Context, bitmap: Bitmap) {}
}
