package com.ralterix.bc.translation.ui

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

class ArticleResultTranslationActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context, result: String) {}
    }
}
