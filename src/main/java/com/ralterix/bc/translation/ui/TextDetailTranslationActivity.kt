package com.ralterix.bc.translation.ui

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

class TextDetailTranslationActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context, from: String, to: String, fromLanguage: String, targetLanguage: String, fromAudioUrl: String, toAudioUrl: String) {}
    }
}
