package com.ralrobex.scanlibrary.camera

import analytics.Tracker
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.ralrobex.scanlibrary.R
import com.ralrobex.scanlibrary.dialog.DiscernTipsDialog
import com.ralrobex.scanlibrary.http.DiscernViewMode
import com.ralrobex.scanlibrary.http.HttpApi
import com.ralrobex.scanlibrary.img.PicStyleActivity
import com.ralrobex.pic_toolslibrary.utils.ToolsContextUtils
import imaging.PicRepository
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import recognition.RecognitionServer
import utils.PathUtils

@RunWith(RobolectricTestRunner::class)
class SpyglassToolsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = RecognitionServer.start()
    private val prefs = app.getSharedPreferences("share_data", 0)
    private val dialog get() = ShadowDialog.getLatestDialog()

    @After fun stop() = server.close()

    private inline fun <reified T : Activity> launch(intent: Intent) = Robolectric.buildActivity(T::class.java, intent).setup().get()

    private fun entry(type: Int, grant: Boolean = true): Intent {
        if (grant) prefs.edit().putBoolean("ISHASCAMERAPERMISS", true).commit()
        val menu = launcher()
        SpyglassToolsActivity.startNewCameraMagnifygActivity(menu, type, true)
        return shadowOf(menu).nextStartedActivity
    }

    private fun launcher() = Robolectric.setupActivity(Activity::class.java).also { ToolsContextUtils.init(it) }

    private fun mode(screen: ComponentActivity) = ViewModelProvider(screen)[DiscernViewMode::class.java]

    private fun waitFor(check: () -> Boolean) {
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (check()) return; Thread.sleep(20) }
        throw AssertionError()
    }

    private fun picture(name: String = "p.png"): String {
        val img = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB).apply { graphics.apply { color = Color(0xC83C32); fillRect(0, 0, 40, 30) } }
        return File(PathUtils.getExternalAppPicturesPath(), name).also { ImageIO.write(img, "png", it) }.absolutePath
    }

    @Test
    fun consentAndStoredAnswers() {
        val intent = entry(1, false)
        var screen = launch<SpyglassToolsActivity>(intent)
        dialog.findViewById<View>(R.id.premiss_cancel).performClick()
        assertEquals("没有相机授权与本地存储权限授权，无法使用！", getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        screen = launch(intent)
        shadowOf(app).grantPermissions(*SpyglassToolsActivity.REQUIRED_PERMISSIONS)
        dialog.findViewById<View>(R.id.premiss_agree).performClick()
        waitFor { prefs.getBoolean("ISHASCAMERAPERMISS", false) }
        assertEquals("请对准开始扫描中", getTextOfLatestToast())
        assertTrue(!screen.isFinishing)
        prefs.edit().putBoolean("isGetCameraPremiss", true).commit()
        screen = Robolectric.buildActivity(SpyglassToolsActivity::class.java, intent).create().get()
        assertEquals("用户拒绝权限申请，请到设置里打开相关权限", getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun flashAlbumAndBackKey() {
        val screen = launch<SpyglassToolsActivity>(entry(1))
        val flash = screen.findViewById<ImageButton>(R.id.flash_switch_button)
        for (icon in listOf(R.drawable.open_flash, R.drawable.auto_flash, R.drawable.stop_flash)) {
            flash.performClick()
            assertEquals(icon, shadowOf(flash.drawable).createdFromResId)
        }
        val old = picture().also { File(it).setLastModified(1000) }
        val new = picture("q.png")
        screen.findViewById<View>(R.id.photo_view_button).performClick()
        val album = launch<NewAlbumActivity>(shadowOf(screen).nextStartedActivity)
        val grid = album.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as GridView
        assertEquals(listOf(new, old), List(grid.count) { grid.getItemAtPosition(it) })
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("saomiao_back", Tracker.instance().events.last())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun uploadRoutesShowTheirAnswers() {
        val mode = mode(launch<SpyglassToolsActivity>(entry(5)))
        waitFor { mode.tokenData.value != null }
        val token = mode.tokenData.value!!.access_token!!
        val pic = picture()
        for ((answer, call) in mapOf<String, DiscernViewMode.() -> Unit>(
            "玫瑰" to { toUploadPicInfo(token, pic, 1) },
            "番茄" to { toUploadPicInfo(token, pic, 2) },
            "红狐" to { toUploadPicInfo(token, pic, 4) },
            "赤霞珠" to { getRedWine(token, pic, 11) },
            "平均亮度" to { toUploadWordInfo(token, pic, 5) },
            "公民身份号码" to { getIDcardInfo(token, pic, 18, HttpApi.car_scan_idcard, "") },
            "100元" to { toUploadCurrency(token, pic, 6) },
            "" to { getPicspecial(token, pic, 13, HttpApi.contrast_enhanceUrl) },
        )) {
            val before = dialog
            mode.call()
            waitFor { dialog != before }
            assertTrue((dialog as DiscernTipsDialog).findViewById<TextView>(R.id.tips_text).text.contains(answer))
        }
    }

    @Test
    fun picStyleSavesTheResult() {
        val menu = launcher()
        PicStyleActivity.intentPicStyleActivity(menu, picture())
        val style = launch<PicStyleActivity>(shadowOf(menu).nextStartedActivity)
        waitFor { mode(style).tokenData.value != null }
        style.findViewById<View>(R.id.style_pencil).performClick()
        waitFor { "${getTextOfLatestToast()}".startsWith("已保存到") }
        assertEquals(2, PicRepository.list(PathUtils.getExternalAppPicturesPath()).size)
    }

    @Test
    fun serverRefusalsAreToasted() {
        val mode = mode(launch<SpyglassToolsActivity>(entry(5)))
        mode.toUploadWordInfo("stolen", picture(), 5)
        waitFor { getTextOfLatestToast() == "识别失败：token 无效" }
        mode.getDiscernToken("key", "secret")
        waitFor { getTextOfLatestToast() == "识别失败：key 或 secret 错误" }
    }
}
