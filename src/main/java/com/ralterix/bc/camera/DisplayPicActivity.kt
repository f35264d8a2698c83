/*
 * Builds an ImageView in code as the whole content and loads the path from the "photo_path" extra
 * into it with Glide, scaled to fit entirely on screen.
 */
package com.ralterix.bc.camera

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide

/** Shows the picture at the path of the "photo_path" extra. */
class DisplayPicActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageView = ImageView(this)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        setContentView(imageView)
        Glide.with(this).load(intent.getStringExtra("photo_path")).into(imageView)
    }
}
