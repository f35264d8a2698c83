package com.ralterix.bc

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.tallynotes.ui.NotebookActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ralrobex.pic_toolslibrary.*
import com.ralrobex.smalltoolslibrary.QRCodeActivity
import com.ralterix.bc.accounts.ui.MenuFragment
import com.tools.box.R
import java.io.File
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class MenuToolsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var main: MainActivity
    private val prefs get() = getApplication().getSharedPreferences("share_data", 0)

    @Before
    fun start() {
        MenuFragment.instance = null
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun click(label: String): Intent? {
        compose.onNodeWithText(label).performClick()
        return shadowOf(main).nextStartedActivity
    }

    private inline fun <reified T : Activity> open(label: String) = Robolectric.buildActivity(T::class.java, click(label)).setup()

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.shown(id: Int) = (findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap

    private fun Activity.pickAndSave(picture: Bitmap): Bitmap {
        tap(R.id.tool_save)
        assertEquals("请先选择图片", getTextOfLatestToast())
        val file = File(cacheDir, "in.png").apply { outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        tap(R.id.tool_pick)
        val request = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        tap(R.id.tool_save)
        return shown(R.id.tool_image)
    }

    @Test
    fun watermarkDrawsTheTextOnASavedCopy() {
        val tool = open<ToolsWaterMarkActivity>("添加水印").get()
        tool.pickAndSave(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        assertEquals("请输入水印文字", getTextOfLatestToast())
        tool.type(R.id.water_text, "Mark 42")
        tool.tap(R.id.tool_save)
        val saved = tool.shown(R.id.tool_image)
        assertTrue((0 until 200 * 50).any { saved.getPixel(it % 200, 150 + it / 200).let { Color.green(it) < 100 && Color.red(it) > 150 } })
    }

    @Test
    fun mosaicAveragesBlocksOfASavedCopy() {
        val tool = open<PicturePixelActivity>("马赛克").get()
        val stripes = IntArray(200 * 200) { if (it % 2 == 0) Color.BLACK else Color.WHITE }
        val saved = tool.pickAndSave(Bitmap.createBitmap(stripes, 200, 200, Bitmap.Config.ARGB_8888))
        assertTrue((0 until 200 * 200).all { Color.red(saved.getPixel(it % 200, it / 200)) in 80..180 })
    }

    @Test
    fun notebookKeepsNotesOverARecreate() {
        val screen = open<NotebookActivity>("记事本")
        val note = "买牛奶 ${System.nanoTime()}"
        screen.get().tap(R.id.note_save)
        assertEquals("笔记内容不能为空", getTextOfLatestToast())
        screen.get().type(R.id.note_text, note)
        screen.get().tap(R.id.note_save)
        val list = screen.recreate().get().findViewById<ListView>(R.id.note_list).adapter
        assertEquals(listOf(note), (0 until list.count).map { list.getItem(it) })
    }

    @Test
    fun qrCodeDecodesBackToTheText() {
        val tool = open<QRCodeActivity>("生成二维码").get()
        tool.tap(R.id.qr_make)
        assertEquals("请输入二维码内容", getTextOfLatestToast())
        tool.type(R.id.qr_text, "你好 https://example.org/?q=42")
        tool.tap(R.id.qr_make)
        val qr = tool.shown(R.id.qr_image)
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))))
        assertEquals("你好 https://example.org/?q=42", read.text)
    }

    @Test
    fun storedAnswersDecideTheScanAndTheResultIsShown() {
        prefs.edit().putBoolean("isGetCameraPremiss", true).putBoolean("ISHASCAMERAPERMISS", true).commit()
        assertNull(click("扫描二维码"))
        assertEquals("用户拒绝权限申请，请到设置里打开相关权限", getTextOfLatestToast())
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        prefs.edit().putBoolean("isGetCameraPremiss", false).commit()
        val scan = click("扫描二维码")!!
        assertEquals(CaptureScanActivity::class.java.name, scan.component!!.className)
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "二维码内容"))
        assertEquals("二维码内容", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
    }

    private val EXTRA = "android.content.pm.extra.REQUEST_PERMISSIONS"

    private fun agree(): Intent? {
        prefs.edit().clear().commit()
        click("扫描二维码")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.premiss_agree).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun consentDialogCancelDenyAndGrant() {
        click("扫描二维码")
        val (notice, consent) = ShadowDialog.getShownDialogs().takeLast(2)
        assertTrue(notice.isShowing && consent.isShowing)
        consent.findViewById<View>(R.id.premiss_cancel).performClick()
        assertFalse(notice.isShowing || consent.isShowing)
        assertTrue(prefs.getBoolean("isGetCameraPremiss", false))
        for (rationale in listOf(true, false)) {
            shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(CAMERA, rationale)
            val ask = agree()!!
            val answer = Intent().putExtra("${EXTRA}_NAMES", arrayOf(CAMERA)).putExtra("${EXTRA}_RESULTS", intArrayOf(-1))
            shadowOf(main).receiveResult(ask, Activity.RESULT_OK, answer)
            assertTrue(prefs.getBoolean("isGetCameraPremiss", false))
            assertEquals(if (rationale) null else Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity?.action)
        }
        shadowOf(getApplication()).grantPermissions(CAMERA)
        assertEquals(CaptureScanActivity::class.java.name, agree()!!.component!!.className)
        assertTrue(prefs.getBoolean("ISHASCAMERAPERMISS", false))
    }
}
