package com.ralrobex.scanlibrary.img

import androidx.appcompat.app.AppCompatActivity

class ImgDetailsActivity : AppCompatActivity() {
    companion object {
        const val POSITION = "position"
    }
}
