/*
 * Drives the launcher's tool tiles through Robolectric. Each tile is clicked by its Compose text,
 * and the activity it starts is rebuilt from the started intent. The picture tools get a PNG
 * through a faked content pick, and their output bitmap's pixels are checked. The notebook is
 * recreated to check that its note is kept, and the QR tool's bitmap is decoded back with ZXing.
 * The scan tile's camera-consent flow is steered by the two "share_data" flags, faked permission
 * grants, and delivered permission results.
 */
package com.ralterix.bc

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.graphics.*
import android.graphics.Bitmap.Config.ARGB_8888
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import com.example.tallynotes.ui.NotebookActivity
import com.google.zxing.*
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ralrobex.pic_toolslibrary.*
import com.ralrobex.smalltoolslibrary.QRCodeActivity
import com.ralterix.bc.accounts.ui.MenuFragment
import com.tools.box.R
import java.io.File
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast

/**
 * NATIVE graphics makes Bitmap drawing and getPixel return real pixels, which the watermark,
 * mosaic and QR checks read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class MenuToolsTest {
    /**
     * The rule builds no activity; it only gives access to the Compose nodes of activities that
     * Robolectric builds.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var main: MainActivity
    private val prefs get() = getApplication().getSharedPreferences("share_data", 0)
    private val refused get() = prefs.getBoolean("isGetCameraPremiss", false)

    @Before
    fun start() {
        // The static is reset before MainActivity is built, since a static outlives the previous
        // test's activity.
        MenuFragment.instance = null
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Clicking consumes the activity the click started; the result is null when nothing was
     * started.
     */
    private fun click(label: String): Intent? {
        compose.onNodeWithText(label).performClick()
        return shadowOf(main).nextStartedActivity
    }

    /**
     * If the click started nothing, T is built with a null intent.
     */
    private inline fun <reified T : Activity> open(label: String) = Robolectric.buildActivity(T::class.java, click(label)).setup()

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Throws ClassCastException if the view does not hold a BitmapDrawable.
     */
    private fun Activity.shown(id: Int) = (findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap

    /**
     * Saving before any picture is chosen must only toast, so that check comes first. The picture
     * is then written as a PNG to the cache and answered to the tool's ACTION_GET_CONTENT request
     * as a file URI before saving again.
     */
    private fun Activity.savedCopy(picture: Bitmap): Bitmap {
        tap(R.id.tool_save)
        assertEquals("请先选择图片", getTextOfLatestToast())
        val file = File(cacheDir, "in.png").apply { outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        tap(R.id.tool_pick)
        val request = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        tap(R.id.tool_save)
        return shown(R.id.tool_image)
    }

    @Test
    fun watermarkOnTheSavedCopy() {
        val tool = open<ToolsWaterMarkActivity>("添加水印").get()
        tool.savedCopy(Bitmap.createBitmap(200, 200, ARGB_8888).apply { eraseColor(Color.WHITE) })
        // The picture is chosen but no text has been entered yet, so the save inside savedCopy
        // only toasts.
        assertEquals("请输入水印文字", getTextOfLatestToast())
        tool.type(R.id.water_text, "Mark")
        tool.tap(R.id.tool_save)
        val saved = tool.shown(R.id.tool_image)
        // The index walks rows 150..199, the bottom quarter. For example, it=205 gives x=5, y=151.
        // Some pixel there must have green below 100, meaning something darker than the white
        // background was drawn.
        assertTrue((0 until 200 * 50).any { saved.getPixel(it % 200, 150 + it / 200).let(Color::green) < 100 })
    }

    @Test
    fun mosaicOfTheSavedCopy() {
        val tool = open<PicturePixelActivity>("马赛克").get()
        // Because the width of 200 is even, alternating by index gives one-pixel black and white
        // columns.
        val stripes = IntArray(40000) { if (it % 2 == 0) Color.BLACK else Color.WHITE }
        val saved = tool.savedCopy(Bitmap.createBitmap(stripes, 200, 200, ARGB_8888))
        // Unmosaicked pixels would have red 0 or 255. Blocks averaged over the columns must land
        // every pixel in 80..180.
        assertTrue((0 until 40000).all { Color.red(saved.getPixel(it % 200, it / 200)) in 80..180 })
    }

    @Test
    fun notebookKeepsNotesOverARecreate() {
        // The controller is kept so the same screen can be recreated after saving.
        val screen = open<NotebookActivity>("记事本")
        val notes = screen.get()
        notes.tap(R.id.note_save)
        assertEquals("笔记内容不能为空", getTextOfLatestToast())
        notes.type(R.id.note_text, "买牛奶")
        notes.tap(R.id.note_save)
        // After recreate, the list must hold exactly the one saved note.
        val list = screen.recreate().get().findViewById<ListView>(R.id.note_list).adapter
        assertEquals(listOf("买牛奶"), (0 until list.count).map { list.getItem(it) })
    }

    @Test
    fun qrCodeDecodesBackToTheText() {
        val tool = open<QRCodeActivity>("生成二维码").get()
        tool.tap(R.id.qr_make)
        assertEquals("请输入二维码内容", getTextOfLatestToast())
        val text = "你好 QR"
        tool.type(R.id.qr_text, text)
        tool.tap(R.id.qr_make)
        val qr = tool.shown(R.id.qr_image)
        // getPixels reads n×n, so the check relies on the QR bitmap being square.
        val n = qr.width
        val pixels = IntArray(n * n).also { qr.getPixels(it, 0, n, 0, 0, n, n) }
        assertEquals(text, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(n, n, pixels)))).text)
    }

    private fun assertScan(intent: Intent?) = assertEquals(CaptureScanActivity::class.java.name, intent?.component?.className)

    @Test
    fun storedAnswersAndTheScanResult() {
        // Both flags are set while CAMERA is still ungranted, so the scan tile starts nothing and
        // only toasts.
        prefs.edit().putBoolean("isGetCameraPremiss", true).putBoolean("ISHASCAMERAPERMISS", true).commit()
        assertNull(click("扫描二维码"))
        assertTrue(getTextOfLatestToast().startsWith("用户拒绝"))
        shadowOf(getApplication()).grantPermissions(CAMERA) // refused once, granted since
        val scan = click("扫描二维码").also(::assertScan)
        // The scanner's result is fed back to MainActivity, which must show the scanned text as a
        // dialog message.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "二维码内容"))
        assertEquals("二维码内容", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
    }

    /**
     * Clearing the prefs brings the consent dialog back. Pressing agree and idling the looper lets
     * the permission request, or the scanner when already granted, start.
     */
    private fun agree(): Intent? {
        prefs.edit().clear().commit()
        click("扫描二维码")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.premiss_agree).performClick()
        idleMainLooper()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun consentDialogCancelDenyAndGrant() {
        click("扫描二维码")
        // On a first visit the tile shows two dialogs at once, and both must close on cancel.
        val (notice, consent) = ShadowDialog.getShownDialogs().takeLast(2)
        assertTrue(notice.isShowing && consent.isShowing)
        consent.findViewById<View>(R.id.premiss_cancel).performClick()
        assertFalse(notice.isShowing || consent.isShowing)
        assertTrue(refused)
        val extra = "android.content.pm.extra.REQUEST_PERMISSIONS"
        // The platform's request-permissions result extras report CAMERA with -1, which is
        // PERMISSION_DENIED.
        val denial = Intent().putExtra("${extra}_NAMES", arrayOf(CAMERA)).putExtra("${extra}_RESULTS", intArrayOf(-1))
        for (rationale in listOf(true, false)) {
            shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(CAMERA, rationale)
            shadowOf(main).receiveResult(agree(), Activity.RESULT_OK, denial)
            assertTrue(refused)
            // A denial while a rationale may still be shown starts nothing. Without a rationale,
            // the app-details settings screen opens.
            assertEquals(if (rationale) null else Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity?.action)
        }
        shadowOf(getApplication()).grantPermissions(CAMERA)
        assertScan(agree())
        // Agreeing while CAMERA is granted goes straight to the scanner and stores
        // ISHASCAMERAPERMISS.
        assertTrue(prefs.getBoolean("ISHASCAMERAPERMISS", false))
    }
}
