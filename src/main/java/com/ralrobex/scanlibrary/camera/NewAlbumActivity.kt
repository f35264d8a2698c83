package com.ralrobex.scanlibrary.camera

import androidx.appcompat.app.AppCompatActivity

class NewAlbumActivity : AppCompatActivity()
