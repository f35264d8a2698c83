package com.ralrobex.scanlibrary.img

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class PicStyleActivity : AppCompatActivity() {
    companion object {
        fun intentPicStyleActivity(activity: Activity, path: String) {
            activity.startActivity(Intent(activity, PicStyleActivity::class.java).putExtra("path", path))
        }
    }
}
