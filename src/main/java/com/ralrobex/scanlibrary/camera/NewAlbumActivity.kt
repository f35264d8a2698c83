/*
 * Shows the pictures that PicRepository lists for the app's Pictures path in a three-column grid,
 * in reverse of the listed order. Each cell is a square a third of the screen wide, loaded with
 * Glide using the shared default options.
 */
package com.ralrobex.scanlibrary.camera

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import imaging.PicRepository
import loader.GlideOptions
import utils.PathUtils

/** The app's pictures, newest first, in a grid. */
class NewAlbumActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pics = PicRepository.list(PathUtils.getExternalAppPicturesPath()).reversed()
        val size = resources.displayMetrics.widthPixels / 3
        setContentView(GridView(this).apply {
            numColumns = 3
            adapter = object : ArrayAdapter<String>(context, 0, pics) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // A recycled cell is reused only when it is an ImageView; a new cell gets its
                    // square layout params once, at creation.
                    val view = convertView as? ImageView ?: ImageView(context).apply { layoutParams = AbsListView.LayoutParams(size, size) }
                    Glide.with(view).load(pics[position]).apply(GlideOptions.defaults()).into(view)
                    return view
                }
            }
        })
    }
}
