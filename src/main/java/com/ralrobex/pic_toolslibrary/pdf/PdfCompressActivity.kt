package com.ralrobex.pic_toolslibrary.pdf

import androidx.appcompat.app.AppCompatActivity

class PdfCompressActivity : AppCompatActivity()
