/*
 * Shows the picture at the PATH extra and, through DisposeDialog, does one of two things. Delete
 * removes the file and finishes with RESULT_OK, carrying back the POSITION it was started with.
 * Save writes a copy to the gallery.
 */
package com.ralrobex.scanlibrary.img

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.ralrobex.scanlibrary.R
import java.io.File

/** One picture of the grid; deletes or saves it through DisposeDialog. */
class ImgDetailsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_img_details)
        // !! makes a start without PATH fail at once.
        val path = intent.getStringExtra(PATH)!!
        Glide.with(this).load(path).into(findViewById(R.id.img))
        findViewById<View>(R.id.dispose).setOnClickListener {
            val dialog = DisposeDialog(this, R.style.dialog)
            dialog.getTipsText().text = "删除或保存这张图片？"
            dialog.getDeleteText().setOnClickListener {
                File(path).delete()
                // The caller gets back the position it sent, or 0 if it sent none.
                setResult(RESULT_OK, Intent().putExtra(POSITION, intent.getIntExtra(POSITION, 0)))
                finish()
            }
            dialog.getSaveText().setOnClickListener {
                // The file is decoded and written again as a new gallery JPEG; the original stays
                // where it was.
                ImageUtils.saveBitmapGallery(this, BitmapFactory.decodeFile(path))
                Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show()
                // Only save dismisses the dialog; delete ends the whole activity instead.
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    companion object {
        const val POSITION = "position"
        const val PATH = "path"
    }
}
