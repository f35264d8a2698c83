package com.ralrobex.scanlibrary.camera.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.Locale
import utils.PathUtils

object FileUtil {
    private const val QUALITY = 60

    /** The size of the file at [path], readable ("12.3KB"); "0B" when it is missing. */
    fun getFileSize(path: String): String {
        val size = File(path).length().toDouble()
        return when {
            size >= 1024 * 1024 -> String.format(Locale.US, "%.1fMB", size / (1024 * 1024))
            size >= 1024 -> String.format(Locale.US, "%.1fKB", size / 1024)
            else -> "${size.toLong()}B"
        }
    }

    /**
     * Writes a JPEG copy of the picture at [path] into the app's Pictures folder and returns its
     * path, or "" when the picture can't be read.
     */
    fun compressQuality(context: Context, path: String): String {
        val bitmap = BitmapFactory.decodeFile(path) ?: return ""
        val out = File(PathUtils.getExternalAppPicturesPath(context), File(path).nameWithoutExtension + "_c.jpg")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        bitmap.recycle()
        return out.absolutePath
    }
}
