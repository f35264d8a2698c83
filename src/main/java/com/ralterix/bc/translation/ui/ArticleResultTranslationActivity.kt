/*
 * Shows a correction result. start packs the score and the comments into intent extras, and
 * onCreate reads them back, drawing the score in large type above a scrolling bulleted list of
 * comments.
 */
package com.ralterix.bc.translation.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 作文批改结果：分数和评语 */
class ArticleResultTranslationActivity : AppCompatActivity() {
    companion object {
        /**
         * Comments are turned into an array so onCreate can read them with getStringArrayExtra.
         */
        fun start(context: Context, result: CorrectionResult) {
            context.startActivity(
                Intent(context, ArticleResultTranslationActivity::class.java)
                    .putExtra("score", result.score)
                    .putExtra("comments", result.comments.toTypedArray())
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the activity starts without a "comments" extra, so launches must go
        // through start.
        val comments = intent.getStringArrayExtra("comments")!!
        setContent {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
                Text("批改结果", fontSize = 20.sp)
                // A missing score shows as 0分.
                Text("${intent.getIntExtra("score", 0)}分", color = Color(0xFF0077F6), fontSize = 48.sp)
                for (comment in comments) Text("• $comment", Modifier.padding(top = 8.dp), fontSize = 16.sp)
            }
        }
    }
}
