package com.ralrobex.scanlibrary.camera

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import analytics.Tracker
import com.ralrobex.scanlibrary.R
import com.ralrobex.scanlibrary.dialog.DiscernTipsDialog
import com.ralrobex.scanlibrary.http.DiscernViewMode
import com.ralrobex.scanlibrary.http.HttpApi
import com.ralterix.bc.MainActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import recognition.RecognitionServer
import utils.PathUtils

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class SpyglassToolsActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = RecognitionServer.start()
    private val prefs = app.getSharedPreferences("share_data", 0)

    @After fun stop() = server.close()

    private fun open(type: Int, grant: Boolean = true): SpyglassToolsActivity {
        prefs.edit().putBoolean("ISHASCAMERAPERMISS", grant).commit()
        val menu = Robolectric.setupActivity(MainActivity::class.java)
        SpyglassToolsActivity.startNewCameraMagnifygActivity(menu, type, true)
        return Robolectric.buildActivity(SpyglassToolsActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
    }

    private fun waitFor(check: () -> Boolean) {
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (check()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    private fun picture(name: String = "p.png"): String {
        val img = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 40) for (y in 0 until 30) img.setRGB(x, y, 0xC83C32)
        return File(PathUtils.getExternalAppPicturesPath(), name).also { ImageIO.write(img, "png", it) }.absolutePath
    }

    @Test
    fun consentFromTheMenuThenStoredAnswers() {
        val menu = Robolectric.setupActivity(MainActivity::class.java)
        compose.onNodeWithText("花草识别").performClick()
        val intent = shadowOf(menu).nextStartedActivity
        var screen = Robolectric.buildActivity(SpyglassToolsActivity::class.java, intent).setup().get()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.premiss_cancel).performClick()
        assertEquals("没有相机授权与本地存储权限授权，无法使用！", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)

        screen = Robolectric.buildActivity(SpyglassToolsActivity::class.java, intent).setup().get()
        shadowOf(app).grantPermissions(*SpyglassToolsActivity.REQUIRED_PERMISSIONS)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.premiss_agree).performClick()
        waitFor { prefs.getBoolean("ISHASCAMERAPERMISS", false) }
        assertEquals("请对准开始扫描中", ShadowToast.getTextOfLatestToast())
        assertTrue(!screen.isFinishing)

        prefs.edit().putBoolean("isGetCameraPremiss", true).commit()
        screen = Robolectric.buildActivity(SpyglassToolsActivity::class.java, intent).create().get()
        assertEquals("用户拒绝权限申请，请到设置里打开相关权限", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun flashAlbumAndBackKey() {
        val screen = open(SpyglassToolsActivity.VIEW_FROM_BOTANY)
        val flash = screen.findViewById<ImageButton>(R.id.flash_switch_button)
        for (icon in listOf(R.drawable.open_flash, R.drawable.auto_flash, R.drawable.stop_flash)) {
            flash.performClick()
            assertEquals(icon, shadowOf(flash.drawable).createdFromResId)
        }
        val old = picture().also { File(it).setLastModified(1000) }
        val new = picture("q.png")
        screen.findViewById<ImageButton>(R.id.photo_view_button).performClick()
        val album = Robolectric.buildActivity(NewAlbumActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val grid = album.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as GridView
        assertEquals(listOf(new, old), List(grid.count) { grid.getItemAtPosition(it) })
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("saomiao_back", Tracker.instance().events.last())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun uploadRoutesShowTheirAnswers() {
        val screen = open(SpyglassToolsActivity.VIEW_FROM_WORD)
        val mode = ViewModelProvider(screen)[DiscernViewMode::class.java]
        waitFor { mode.tokenData.value != null }
        val token = mode.tokenData.value!!.access_token!!
        val pic = picture()
        val routes: List<Triple<(DiscernViewMode) -> Unit, String, String>> = listOf(
            Triple({ it.toUploadPicInfo(token, pic, 1) }, HttpApi.plantUrl, "玫瑰"),
            Triple({ it.toUploadPicInfo(token, pic, 2) }, HttpApi.ingredientUrl, "番茄"),
            Triple({ it.toUploadPicInfo(token, pic, 4) }, HttpApi.animalUrl, "红狐"),
            Triple({ it.getRedWine(token, pic, 11) }, HttpApi.redWineUrl, "赤霞珠"),
            Triple({ it.toUploadWordInfo(token, pic, 5) }, HttpApi.wordsUrl, "40×30"),
            Triple({ it.getIDcardInfo(token, pic, 18, HttpApi.car_scan_idcard, "") }, HttpApi.car_scan_idcard, "公民身份号码"),
            Triple({ it.toUploadCurrency(token, pic, 6) }, HttpApi.currencyUrl, "人民币 100元"),
            Triple({ it.getPicspecial(token, pic, 13, HttpApi.contrast_enhanceUrl) }, HttpApi.contrast_enhanceUrl, ""),
        )
        for ((call, endpoint, answer) in routes) {
            val before = ShadowDialog.getLatestDialog()
            call(mode)
            waitFor { ShadowDialog.getLatestDialog() != before }
            val dialog = ShadowDialog.getLatestDialog() as DiscernTipsDialog
            assertEquals(endpoint, server.calls.last())
            assertTrue(dialog.findViewById<TextView>(R.id.tips_text).text.contains(answer))
        }
        val out = ImageIO.read(File(mode.picData.value!!))
        assertNotEquals(0xC83C32, out.getRGB(0, 0) and 0xFFFFFF)
    }

    @Test
    fun serverRefusalsAreToasted() {
        val screen = open(SpyglassToolsActivity.VIEW_FROM_WORD)
        val mode = ViewModelProvider(screen)[DiscernViewMode::class.java]
        mode.toUploadWordInfo("stolen", picture(), 5)
        waitFor { ShadowToast.getTextOfLatestToast() == "识别失败：token 无效" }
        mode.getDiscernToken("key", "secret")
        waitFor { ShadowToast.getTextOfLatestToast() == "识别失败：key 或 secret 错误" }
        assertTrue(ShadowDialog.getLatestDialog() !is DiscernTipsDialog)
    }
}
