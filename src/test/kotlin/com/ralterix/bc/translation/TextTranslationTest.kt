/*
 * Covers the translate tab against the TranslateServer stub and the two PDF tools opened from it.
 * Translation opens a detail screen from the "texts" extra; its text, audio and error paths are
 * checked through Compose nodes, ShadowMediaPlayer and toast counts. The PDF tools are reached
 * through a consent click, given a random-noise PDF through a faked file pick, and their single
 * output in the Documents dir is reopened with PdfBox.
 */
package com.ralterix.bc.translation

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ralrobex.pic_toolslibrary.pdf.AddPasswordToPdfActivity
import com.ralrobex.pic_toolslibrary.pdf.PdfCompressActivity
import com.ralterix.bc.translation.ui.TextDetailTranslationActivity
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tools.box.R
import java.io.File
import java.net.URL
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import server.TranslateServer

/**
 * NATIVE graphics gives samplePdf's bitmap its real random pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextTranslationTest : ScreenTest() {
    init { System.setProperty("bc.translate.server", TranslateServer.url) }

    private fun translate(input: String) = launcher(R.id.tab_translate, input).also { compose.onNodeWithText("翻译").performClick() }

    private fun detail(input: String): Array<String> {
        val main = translate(input)
        until { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        start(TextDetailTranslationActivity::class.java, intent)
        // The "texts" array is returned so tests can read entries such as the audio URL.
        return intent.getStringArrayExtra("texts")!!
    }

    @Test fun translateOpensDetailWithBothTexts() {
        detail("我爱学习")
        // Excluding editable nodes makes the texts match on the detail screen, not in the input
        // field.
        for (text in listOf("中文", "我爱学习", "英文", "I love study")) compose.onNode(hasText(text) and !hasSetTextAction()).assertExists()
    }

    @Test fun detailPlaysTheServedAudio() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every player reports 1000 ms of media with no preparation delay, and each created player
        // is collected.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // Entry 5 of "texts" is the served audio URL.
        val audio = detail("I like cats")[5]
        compose.onNodeWithText("▶ 朗读中文").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DataSource.toDataSource(audio), players.single().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        // The served bytes start with "RIFF", the header of a WAV file.
        assertEquals("RIFF", URL(audio).readBytes().decodeToString(0, 4))
    }

    @Test fun emptyOrFailedTranslationIsToastedOnce() {
        // The "/none" path makes the stub answer 404.
        System.setProperty("bc.translate.server", TranslateServer.url + "/none")
        val main = translate(" ")
        assertEquals("请输入要翻译的文字", ShadowToast.getTextOfLatestToast())
        compose.onNode(hasSetTextAction()).performTextInput("你好")
        compose.onNodeWithText("翻译").performClick()
        // Two toasts in all: the blank-input toast, then a single failure toast.
        assertToasts(2, "翻译失败：HTTP 404")
        assertNull(shadowOf(main).nextStartedActivity)
    }

    private fun <T : Activity> pdfTool(name: String, type: Class<T>): T {
        val main = launcher(R.id.tab_translate, "")
        compose.onNodeWithText(name).performClick()
        compose.onNodeWithText("同意").performClick()
        // After consent, the tool is opened from the intent MainActivity started for a result.
        return start(type, shadowOf(main).nextStartedActivityForResult.intent)
    }

    /**
     * The page holds a 300×300 image of random pixels with alpha forced to 0xFF, so it does not
     * shrink much without loss.
     */
    private fun samplePdf(dir: File) = File(dir, "in.pdf").also { file ->
        val noise = Bitmap.createBitmap(IntArray(90000) { Random.nextInt() or (0xFF shl 24) }, 300, 300, Bitmap.Config.ARGB_8888)
        PDDocument().use { doc ->
            PDPageContentStream(doc, PDPage().also(doc::addPage)).use { it.drawImage(LosslessFactory.createFromImage(doc, noise), 0f, 0f) }
            doc.save(file)
        }
    }

    private fun pick(activity: Activity, pdf: File): File {
        compose.onNodeWithText("选择PDF文件").performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        until { compose.onAllNodesWithText("保存", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The output is whatever single file the tool wrote to Documents; single() fails on zero
        // files or more than one.
        return activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.listFiles()!!.single()
    }

    @Test fun compressWritesASmallerValidPdf() {
        val activity = pdfTool("PDF压缩", PdfCompressActivity::class.java)
        val source = samplePdf(activity.cacheDir)
        val copy = pick(activity, source)
        // The copy must be under half the source size and still open with one page.
        assertTrue(copy.length() < source.length() / 2)
        PDDocument.load(copy).use { assertEquals(1, it.numberOfPages) }
    }

    @Test fun passwordCopyOpensOnlyWithIt() {
        val activity = pdfTool("PDF加密", AddPasswordToPdfActivity::class.java)
        compose.onNodeWithText("选择PDF文件").performClick()
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast())
        // Without a password, choosing a file only toasts and opens no picker.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        compose.onNode(hasSetTextAction() and hasText("设置打开密码")).performTextInput("1234")
        val copy = pick(activity, samplePdf(activity.cacheDir))
        // The copy must refuse to open without a password, and open as encrypted with "1234".
        assertThrows(InvalidPasswordException::class.java) { PDDocument.load(copy).close() }
        PDDocument.load(copy, "1234").use { assertTrue(it.isEncrypted) }
    }
}
