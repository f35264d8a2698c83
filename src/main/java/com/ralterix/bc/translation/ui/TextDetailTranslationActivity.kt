/*
 * Shows a source text and its translation, each with its language name and a button that streams
 * its audio URL. Both buttons share a single MediaPlayer field.
 */
package com.ralterix.bc.translation.ui

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 翻译详情：原文和译文及其语言，各带一个朗读按钮 */
class TextDetailTranslationActivity : AppCompatActivity() {
    private var player: MediaPlayer? = null

    companion object {
        /**
         * The six strings go into one array in the order language, text, audio URL, first for the
         * source and then for the target; onCreate depends on this order.
         */
        fun start(context: Context, from: String, to: String, fromLanguage: String, targetLanguage: String, fromAudioUrl: String, toAudioUrl: String) {
            context.startActivity(
                Intent(context, TextDetailTranslationActivity::class.java)
                    .putExtra("texts", arrayOf(fromLanguage, from, fromAudioUrl, targetLanguage, to, toAudioUrl))
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // chunked(3) splits the six entries into two triples, such as [中文, 你好, url1] and [英文,
        // hello, url2], which the loop below destructures.
        val texts = intent.getStringArrayExtra("texts")!!.toList().chunked(3)
        setContent {
            Column(Modifier.padding(20.dp)) {
                for ((language, text, audioUrl) in texts) {
                    Text(language, color = Color(0xFF0077F6))
                    Text(text, Modifier.padding(vertical = 8.dp), fontSize = 18.sp)
                    TextButton({ play(audioUrl) }) { Text("▶ 朗读$language") }
                }
            }
        }
    }

    private fun play(url: String) {
        // The old player is released first, so pressing a button again does not leave two players
        // sounding or holding resources.
        player?.release()
        player = MediaPlayer().apply {
            setDataSource(url)
            setOnPreparedListener { it.start() }
            // prepareAsync keeps network buffering off the main thread, and playback starts in the
            // prepared listener.
            prepareAsync()
        }
    }

    override fun onDestroy() {
        player?.release()
        super.onDestroy()
    }
}
