/*
 * Drives the essay-correction tab against the CorrectServer stub, whose URL is handed over through
 * a system property before any activity starts. Each test types an essay via launcher and clicks
 * the correct button. correct() waits for the result activity and opens it, so the score,
 * comments, grade and error checks read its Compose nodes.
 */
package com.ralterix.bc.translation

import android.app.Activity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ralterix.bc.translation.ui.ArticleResultTranslationActivity
import com.tools.box.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.CorrectServer

class ArticleCorrectionTest : ScreenTest() {
    /**
     * JUnit builds a new instance per test, so the property is set before every test's activity.
     */
    init { System.setProperty("bc.correct.server", CorrectServer.url) }

    private fun launcher(essay: String) = launcher(R.id.tab_correct, essay)

    private fun correct(main: Activity) {
        compose.onNodeWithText("批改").performClick()
        // The request runs off the main thread; until idles the looper while waiting for the
        // started activity.
        until { shadowOf(main).peekNextStartedActivity() != null }
        start(ArticleResultTranslationActivity::class.java, shadowOf(main).nextStartedActivity)
        // Exactly one activity may be started per correction.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test fun essayOpensResultWithScoreAndComments() {
        // The essay has 16 words in 3 sentences. "my" and "we" start 2 sentences in lowercase, "i"
        // stands alone once, and "the the" repeats, which gives the four expected comments.
        correct(launcher("my friend and i like the the park. we go there every day. It is fun."))
        compose.onNodeWithText("62分").assertExists()
        for (comment in listOf("共16个单词、3个句子，初中作文建议至少60个单词", "2个句子没有以大写字母开头", "单独的 i 应大写为 I（1处）", "重复的单词：the the")) {
            compose.onNodeWithText("• $comment", substring = true).assertExists()
        }
    }

    @Test fun chosenGradeReachesTheRequest() {
        val main = launcher("I like school.")
        compose.onNodeWithText("初中 ▼").performClick()
        compose.onNodeWithText("小学").performClick()
        // Picking an entry closes the menu, and each click on the label toggles it.
        compose.onNodeWithText("高中").assertDoesNotExist()
        compose.onNodeWithText("小学 ▼").performClick()
        compose.onNodeWithText("高中").assertExists()
        compose.onNodeWithText("小学 ▼").performClick()
        compose.onNodeWithText("高中").assertDoesNotExist()
        correct(main)
        // The grade sent in the request changes the minimum cited: 30 words here, against 60 for
        // the default grade.
        compose.onNodeWithText("小学作文建议至少30个单词", substring = true).assertExists()
    }

    @Test fun blankEssayIsNotSent() {
        val main = launcher("  \n ")
        compose.onNodeWithText("批改").performClick()
        assertEquals("请输入要批改的作文", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test fun overLongEditIsDropped() {
        launcher("a".repeat(1999))
        // 1999 characters plus "bc" would make 2001, over the 2000 limit, so the edit is dropped
        // whole.
        compose.onNode(hasSetTextAction()).performTextInput("bc")
        compose.onNodeWithText("1999/2000").assertExists()
    }

    @Test fun serverErrorIsToastedOnce() {
        val main = launcher("今天天气很好")
        compose.onNodeWithText("批改").performClick()
        // An essay with no English words makes the server fail, which must produce exactly one
        // toast and start nothing.
        assertToasts(1, "批改失败：作文中没有英文单词")
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
