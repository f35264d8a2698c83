package com.ralterix.bc.camera

import androidx.appcompat.app.AppCompatActivity

/** What the app's camera screens extend. */
open class BaseCameraActivity : AppCompatActivity()
