package com.ralrobex.smalltoolslibrary

import androidx.appcompat.app.AppCompatActivity

class QRCodeActivity : AppCompatActivity()
