/*
 * Base screen for picture tools. The pick button opens a content picker, and the decoded picture
 * is kept and shown. The save button hands a mutable ARGB_8888 copy to the subclass's change,
 * writes the result to the gallery through ImageUtils, and shows the saved file. The subclass's
 * layout must contain tool_image, tool_pick and tool_save.
 */
package com.ralrobex.pic_toolslibrary

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.ralrobex.scanlibrary.img.ImageUtils
import com.tools.box.R
import java.io.File

/** A picture tool: pick a picture, write a changed copy of it into the gallery and show the copy. */
abstract class PictureToolActivity(private val layout: Int) : AppCompatActivity() {
    /**
     * The last picked picture; change only ever gets a copy of it.
     */
    private var picture: Bitmap? = null
    private lateinit var image: ImageView

    /**
     * Registered as a field initialiser, so registration happens before the activity starts, as
     * the result API requires.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Null when the stream can't be opened or decoded, and that null then replaces any
            // earlier picture.
            picture = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            image.setImageBitmap(picture)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout)
        image = findViewById(R.id.tool_image)
        findViewById<View>(R.id.tool_pick).setOnClickListener { picker.launch("image/*") }
        findViewById<View>(R.id.tool_save).setOnClickListener { save() }
    }

    private fun save() {
        // return toast(...) type-checks because toast returns Unit, the same type save returns.
        val source = picture ?: return toast("请先选择图片")
        // The copy is mutable so subclasses can draw on it with a Canvas. A null from change ends
        // the save with nothing written.
        val copy = change(source.copy(Bitmap.Config.ARGB_8888, true)) ?: return
        val path = ImageUtils.saveBitmapGallery(this, copy)
        // Reads the saved file back, so the image shown is the JPEG as written to disk.
        image.setImageBitmap(File(path).inputStream().use(BitmapFactory::decodeStream))
        toast("已保存到 $path")
    }

    protected fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /** Changes [bitmap] in place and returns it, or returns null when the input is incomplete. */
    protected abstract fun change(bitmap: Bitmap): Bitmap?
}
