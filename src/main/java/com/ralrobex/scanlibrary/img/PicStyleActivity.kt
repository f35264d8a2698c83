/*
 * Loads the picture at the path extra and asks DiscernViewMode for a token at start. Each of three
 * style buttons sends the picture to styleTransUrl plus the style name. The returned picture
 * replaces the shown one, and its saved path is toasted; errors are toasted too.
 */
package com.ralrobex.scanlibrary.img

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.ralrobex.scanlibrary.R
import com.ralrobex.scanlibrary.camera.SpyglassToolsActivity
import com.ralrobex.scanlibrary.http.DiscernViewMode
import com.ralrobex.scanlibrary.http.HttpApi
import utils.ToastUtils

/** Shows a picture and gives it a style through the recognition server; the result is shown and kept. */
class PicStyleActivity : AppCompatActivity() {
    /**
     * Null until the token answer arrives, so taps before then do nothing.
     */
    private var token: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pic_style)
        val path = intent.getStringExtra("path")!!
        val image = findViewById<ImageView>(R.id.style_pic)
        Glide.with(this).load(path).into(image)
        val viewMode = ViewModelProvider(this).get(DiscernViewMode::class.java)
        viewMode.tokenData.observe(this) { token = it.access_token }
        viewMode.picData.observe(this) {
            Glide.with(this).load(it).into(image)
            ToastUtils.show("已保存到 $it")
        }
        viewMode.errorData.observe(this) { ToastUtils.show("处理失败：$it") }
        viewMode.getDiscernToken(HttpApi.discernWordsAPIKey, HttpApi.discernWordsSecretKey)
        // For example, the pencil button posts to styleTransUrl + "/pencil", and the answer
        // arrives through picData.
        mapOf(R.id.style_pencil to "pencil", R.id.style_warm to "warm", R.id.style_invert to "invert").forEach { (id, style) ->
            findViewById<View>(id).setOnClickListener {
                token?.let { viewMode.getPicspecial(it, path, SpyglassToolsActivity.VIEW_FROM_PIC_STYLE, HttpApi.styleTransUrl + "/" + style) }
            }
        }
    }

    companion object {
        /**
         * Start helper that puts the path in the "path" extra, which onCreate requires.
         */
        fun intentPicStyleActivity(activity: Activity, path: String) {
            activity.startActivity(Intent(activity, PicStyleActivity::class.java).putExtra("path", path))
        }
    }
}
