package com.ralrobex.scanlibrary.img

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File

object ImageUtils {
    /**
     * Writes [bitmap] as a JPEG into the shared Pictures folder, where the gallery finds it, and
     * returns the file's path.
     */
    fun saveBitmapGallery(context: Context, bitmap: Bitmap): String {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ScanBox")
        dir.mkdirs()
        val file = File(dir, "IMG_" + System.currentTimeMillis() + "_" + System.nanoTime() % 1000 + ".jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)
        return file.absolutePath
    }
}
