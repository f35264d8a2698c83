/*
 * Robolectric tests that drive SpyglassToolsActivity through a faked camera and a local
 * RecognitionServer. Each test builds a launch intent with entry(), which can grant the
 * permissions first. It then starts the screen and steps the main looper and FakeCamera with
 * waitFor until an expected dialog, toast, preference or camera state appears. The tests cover the
 * consent flow and its stored answers, the flash and album controls, the endpoint and answer text
 * for each scan type, zoom, the thumbnail, switching lenses, the picture-style hand-off, and
 * failing tokens.
 */
package com.ralrobex.scanlibrary.camera

import analytics.Tracker
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.*
import android.widget.*
import android.graphics.drawable.BitmapDrawable
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector.LENS_FACING_BACK
import androidx.camera.core.CameraSelector.LENS_FACING_FRONT
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.ViewModelProvider
import com.ralrobex.pic_toolslibrary.utils.ToolsContextUtils
import com.ralrobex.scanlibrary.R
import com.ralrobex.scanlibrary.dialog.CameraPremissDialog
import com.ralrobex.scanlibrary.dialog.DiscernTipsDialog
import com.ralrobex.scanlibrary.dialog.LoadingDialog
import com.ralrobex.scanlibrary.http.DiscernViewMode
import com.ralrobex.scanlibrary.http.HttpApi
import com.ralrobex.scanlibrary.img.PicStyleActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import server.RecognitionServer
import stubs.camera.*
import imaging.PicRepository
import org.robolectric.util.ReflectionHelpers.getField
import utils.PathUtils

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeSession::class, FakeSurfaceImage::class, FakeSurfaceView::class])
class SpyglassToolsActivityTest {
    /**
     * One server per test instance. The tests read its recorded paths to see which endpoint a scan
     * called.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val server = RecognitionServer.start()
    /**
     * The same preferences file the screens read, so tests can seed or check the stored consent
     * flags.
     */
    private val prefs = app.getSharedPreferences("share_data", 0)
    /**
     * A getter, so every read returns the dialog shown most recently at that moment.
     */
    private val dialog get() = ShadowDialog.getLatestDialog()

    /**
     * Runs before each test, so every test starts with a freshly installed fake camera.
     */
    @Before fun camera() = FakeCamera.install(app)

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private inline fun <reified T : Activity> launch(intent: Intent) = Robolectric.buildActivity(T::class.java, intent).setup().get()

    /**
     * With grant true, both the stored consent flag and the CAMERA grant are set, so the screen
     * skips the consent dialog. With grant false, the test starts from no stored answer.
     */
    private fun entry(type: Int, grant: Boolean = true): Intent {
        if (grant) prefs.edit().putBoolean("ISHASCAMERAPERMISS", true).commit().also { shadowOf(app).grantPermissions(CAMERA) }
        // A plain activity serves as the launching menu and as the context that ToastUtils and
        // PathUtils read by default.
        val menu = Robolectric.setupActivity(Activity::class.java).also { ToolsContextUtils.init(it) }
        SpyglassToolsActivity.startNewCameraMagnifygActivity(menu, type, true)
        // The intent the screen would have started, so tests can launch it as often as they need.
        return shadowOf(menu).nextStartedActivity
    }

    /**
     * Scoped to the screen, so this returns the same DiscernViewMode instance the screen uses, and
     * its LiveData can be checked.
     */
    private fun mode(screen: ComponentActivity) = ViewModelProvider(screen)[DiscernViewMode::class.java]

    /** Runs the clock (scans capture after 2 s) and the camera until [check] holds. */
    private fun waitFor(check: () -> Boolean) =
        assertTrue(FakeCamera.pump(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); check() })

    /**
     * True while any LoadingDialog is still showing. The tests check it to see that loading closed
     * after success or failure.
     */
    private fun loadingShown() = ShadowDialog.getShownDialogs().any { it is LoadingDialog && it.isShowing }

    @Test
    fun consentAndStoredAnswers() {
        // Without grant, the consent dialog appears on every launch until an answer is stored.
        val intent = entry(1, false)
        var screen = launch<SpyglassToolsActivity>(intent)
        dialog.findViewById<View>(R.id.premiss_cancel).performClick()
        assertEquals("没有相机授权与本地存储权限授权，无法使用！", getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        screen = launch(intent)
        dialog.findViewById<View>(R.id.premiss_agree).performClick()
        val extra = "android.content.pm.extra.REQUEST_PERMISSIONS"
        // Feeds back the result the permission contract reads: the names plus three results of -1,
        // which is PackageManager.PERMISSION_DENIED, so this relies on REQUIRED_PERMISSIONS having
        // three entries. With the rationale false, PermissionRequester reports never = true, and
        // the screen opens the app settings.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK, Intent()
            .putExtra("${extra}_NAMES", SpyglassToolsActivity.REQUIRED_PERMISSIONS).putExtra("${extra}_RESULTS", IntArray(3) { -1 }))
        assertEquals("被永久拒绝授权，请手动授予存储权限！", getTextOfLatestToast())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        // A refusal is remembered in isGetCameraPremiss, which is removed next so the consent
        // dialog comes back.
        assertTrue(screen.isFinishing && prefs.getBoolean("isGetCameraPremiss", false))
        prefs.edit().remove("isGetCameraPremiss").commit()
        screen = launch(intent)
        // Granted before agreeing, so the request answers granted and the screen stores
        // ISHASCAMERAPERMISS.
        shadowOf(app).grantPermissions(*SpyglassToolsActivity.REQUIRED_PERMISSIONS)
        dialog.findViewById<View>(R.id.premiss_agree).performClick()
        waitFor { prefs.getBoolean("ISHASCAMERAPERMISS", false) }
        assertEquals("请对准开始扫描中", getTextOfLatestToast())
        assertTrue(!screen.isFinishing)
        prefs.edit().putBoolean("isGetCameraPremiss", true).commit()
        // The stored refusal does not stop the screen while the permissions are held.
        assertTrue(!launch<SpyglassToolsActivity>(intent).isFinishing) // refused once, granted since
        shadowOf(app).denyPermissions(CAMERA)
        // Only create() runs here: the refusal toast and finish() are expected from that step
        // alone.
        screen = Robolectric.buildActivity(SpyglassToolsActivity::class.java, intent).create().get()
        assertEquals("用户拒绝权限申请，请到设置里打开相关权限", getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        prefs.edit().remove("isGetCameraPremiss").commit()
        launch<SpyglassToolsActivity>(intent) // granted once, revoked since: asked again
        assertTrue(dialog is CameraPremissDialog && dialog.isShowing)
    }

    @Test
    fun flashAlbumAndBackKey() {
        val screen = launch<SpyglassToolsActivity>(entry(1))
        val flash = screen.findViewById<ImageButton>(R.id.flash_switch_button)
        // Each click moves the flash mode to the next icon in this order, open, auto, stop.
        for (icon in listOf(R.drawable.open_flash, R.drawable.auto_flash, R.drawable.stop_flash)) {
            flash.performClick()
            assertEquals(icon, shadowOf(flash.drawable).createdFromResId)
        }
        val capture = screen.findViewById<View>(R.id.camera_capture_button)
        // Clicks capture again and again until a DiscernTipsDialog shows, since the shutter may
        // not be ready on the first pump.
        assertTrue(FakeCamera.pump(30_000) { capture.performClick(); dialog is DiscernTipsDialog })
        val dir = PathUtils.getExternalAppPicturesPath()
        // An old timestamp of 1000 ms makes p.png older than q.png. The album is expected to list
        // the newest first, q then p.
        val old = File(dir, "p.png").apply { writeText(""); setLastModified(1000) }.path
        val new = File(dir, "q.png").apply { writeText("") }.path
        screen.findViewById<View>(R.id.photo_view_button).performClick()
        val album = launch<NewAlbumActivity>(shadowOf(screen).nextStartedActivity)
        // The album's content view is a bare GridView.
        val grid = album.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as GridView
        assertEquals(listOf(new, old), listOf(grid.getItemAtPosition(0), grid.getItemAtPosition(grid.count - 1)))
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        // Back is expected to log saomiao_back and finish the screen.
        assertEquals("saomiao_back", Tracker.instance().events.last())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun eachTypeAnswers() {
        // Each triple is a scan type, the endpoint it must call and text the answer dialog must
        // contain. An empty expected text matches any answer, so for those types only the endpoint
        // is checked.
        for ((type, endpoint, answer) in listOf(
            Triple(1, HttpApi.plantUrl, "可信度"),
            Triple(2, HttpApi.ingredientUrl, "可信度"),
            Triple(4, HttpApi.animalUrl, "可信度"),
            Triple(5, HttpApi.wordsUrl, "平均亮度"),
            Triple(6, HttpApi.currencyUrl, "人民币"),
            Triple(13, HttpApi.contrast_enhanceUrl, ""),
            Triple(3, HttpApi.ingredientUrl, "可信度"),
            Triple(11, HttpApi.redWineUrl, "可信度"),
            Triple(15, HttpApi.generalUrl, "可信度"),
            Triple(7, HttpApi.formulaUrl, ""),
            Triple(18, HttpApi.car_scan_idcard, ""),
            Triple(19, HttpApi.car_scan_bankcard, ""),
            Triple(8, HttpApi.discerncolourizeUrl, ""),
            Triple(10, HttpApi.stylePeopleUrl, ""),
            Triple(12, HttpApi.dehazeUrl, ""),
            Triple(14, HttpApi.remove_moireUrl, ""),
        )) {
            // Kept so the wait needs a new dialog, not the one left from the previous type.
            val before = dialog
            launch<SpyglassToolsActivity>(entry(type))
            waitFor { dialog != before && dialog is DiscernTipsDialog }
            assertEquals(endpoint, server.paths.last())
            assertTrue((dialog as DiscernTipsDialog).findViewById<TextView>(R.id.tips_text).text.contains(answer))
            assertTrue(!loadingShown())
        }
    }

    /**
     * True when the camera with that lens facing reports CameraState OPEN.
     */
    private fun opened(facing: Int) = ProcessCameraProvider.getInstance(app).get().availableCameraInfos
        .first { it.lensFacing == facing }.cameraState.value?.type == CameraState.Type.OPEN

    /** The model of the view's Glide request, once its picture is shown. */
    private fun ImageView.loaded() = getField<Any>(getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag), "model")
        .takeIf { FakeCamera.pump(5_000) { drawable is BitmapDrawable } }

    @Test
    fun zoomThumbnailAndLensSwitch() {
        val controller = Robolectric.buildActivity(SpyglassToolsActivity::class.java, entry(1)).setup()
        val screen = controller.get()
        val album = screen.findViewById<ImageView>(R.id.photo_view_button)
        // Before any picture exists, the thumbnail loads the camera_ic_photo placeholder.
        assertEquals(R.drawable.camera_ic_photo, album.loaded())
        screen.findViewById<SeekBar>(R.id.linear_zoom).progress = 50
        // A seek bar progress of 50 is expected to give a linear zoom near 0.5, allowing 0.49 to
        // 0.51.
        waitFor { ProcessCameraProvider.getInstance(app).get().availableCameraInfos.any { it.zoomState.value!!.linearZoom in 0.49f..0.51f } }
        waitFor { dialog is DiscernTipsDialog }
        // Pausing and resuming makes the thumbnail load the newest stored picture, the last in
        // PicRepository's list.
        controller.pause().resume()
        assertEquals(PicRepository.list(PathUtils.getExternalAppPicturesPath()).last(), album.loaded())
        screen.findViewById<View>(R.id.camera_switch_button).performClick()
        waitFor { opened(LENS_FACING_FRONT) && !opened(LENS_FACING_BACK) }
    }

    @Test
    fun pictureStyleAfterCapture() {
        // From the picture-style entry, the screen finishes after its capture and starts
        // PicStyleActivity.
        val screen = launch<SpyglassToolsActivity>(entry(SpyglassToolsActivity.VIEW_FROM_PIC_STYLE))
        waitFor { screen.isFinishing }
        val style = launch<PicStyleActivity>(shadowOf(screen).nextStartedActivity)
        waitFor { mode(style).tokenData.value != null }
        style.findViewById<View>(R.id.style_pencil).performClick()
        waitFor { "${getTextOfLatestToast()}".startsWith("已保存到") }
        // The toast carries the saved path after its first space. The file must be non-empty.
        assertTrue(File(getTextOfLatestToast().substringAfter(" ")).length() > 0)
    }

    @Test
    fun tokenRefusedOrMissing() {
        val screen = launch<SpyglassToolsActivity>(entry(5))
        waitFor { mode(screen).tokenData.value != null }
        // A second server start while the token is loaded. The test then expects the invalid-token
        // toast and no loading dialog.
        RecognitionServer.start()
        waitFor { getTextOfLatestToast() == "识别失败：token 无效" }
        assertTrue(!loadingShown())
        // With the server property cleared, a new screen is expected to show the error toast.
        System.clearProperty("bc.recognition.server")
        launch<SpyglassToolsActivity>(entry(5))
        waitFor { getTextOfLatestToast() == "识别异常，请稍后重试。" }
        assertTrue(!loadingShown())
    }
}
