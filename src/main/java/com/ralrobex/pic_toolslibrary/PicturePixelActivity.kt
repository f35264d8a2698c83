package com.ralrobex.pic_toolslibrary

import androidx.appcompat.app.AppCompatActivity

class PicturePixelActivity : AppCompatActivity()
