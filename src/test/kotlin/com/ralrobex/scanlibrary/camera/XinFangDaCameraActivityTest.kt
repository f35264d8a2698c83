/*
 * Robolectric tests for XinFangDaCameraActivity on a 360x640 dp screen with a faked camera.
 * start() seeds the stored consent flag and the CAMERA grant, has the activity's own starter build
 * the intent from an unstarted MainActivity, and runs the screen to resume. The tests then pump
 * FakeCamera until a binding or icon change shows. They cover each answer to the consent dialog,
 * the blow-up and scan layouts, clamped brightness and zoom steps, the torch on both lenses, and a
 * camera without a flash unit.
 */
package com.ralrobex.scanlibrary.camera

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.provider.Settings
import android.view.View
import android.widget.ImageButton
import androidx.camera.core.CameraSelector
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import com.ralrobex.scanlibrary.R
import com.ralterix.bc.MainActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import stubs.camera.FakeCamera
import stubs.camera.FakeSession
import stubs.camera.FakeSurfaceImage
import stubs.camera.FakeSurfaceView

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = [FakeSession::class, FakeSurfaceImage::class, FakeSurfaceView::class])
class XinFangDaCameraActivityTest {
    /**
     * Read on each use, so it always sees the preferences file as it is at that moment.
     */
    private val prefs get() = getApplication().getSharedPreferences("share_data", 0)
    /**
     * Installs the fake camera once per test instance. The flash argument of the first start() in
     * a test decides whether it has a flash unit.
     */
    private var installed = false

    /**
     * camera defaults to granted. Passing granted = true with camera = false gives a stored grant
     * whose system permission was revoked since.
     */
    private fun start(blowUp: Boolean, granted: Boolean = true, flash: Boolean = true, scan: Boolean = false, camera: Boolean = granted): ActivityController<XinFangDaCameraActivity> {
        if (!installed) FakeCamera.install(getApplication(), flash).also { installed = true }
        prefs.edit().putBoolean("ISHASCAMERAPERMISS", granted).commit()
        shadowOf(getApplication()).apply { if (camera) grantPermissions(CAMERA) else denyPermissions(CAMERA) }
        // Built but not set up: it only serves as the context that starts the screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).get()
        XinFangDaCameraActivity.startNewCameraMagnToFangda(main, blowUp)
        val intent = shadowOf(main).nextStartedActivity.putExtra("scan_status", scan)
        return Robolectric.buildActivity(XinFangDaCameraActivity::class.java, intent).setup()
    }

    /**
     * The camera the default back selector would pick.
     */
    private fun backCamera() = ProcessCameraProvider.getInstance(getApplication()).get().availableCameraInfos
        .first { CameraSelector.DEFAULT_BACK_CAMERA.filter(listOf(it)).isNotEmpty() }

    /**
     * An enabled flash button is taken as the sign that the camera is bound. It waits up to 10000
     * pump units.
     */
    private fun Activity.bound() = FakeCamera.pump(10_000) { findViewById<View>(R.id.flash_switch_button).isEnabled }

    private fun Activity.tap(id: Int, times: Int = 1) = repeat(times) { findViewById<View>(id).performClick() }

    private val Activity.brightness get() = window.attributes.screenBrightness

    private fun Activity.flashIcon() = shadowOf(findViewById<ImageButton>(R.id.flash_switch_button).drawable).createdFromResId

    @Test
    fun permissionBranches() {
        // The refusal is already stored and CAMERA is denied, so the screen is expected to finish
        // at once with the refusal toast.
        prefs.edit().putBoolean("isGetCameraPremiss", true).commit()
        assertTrue(start(false, granted = false).get().isFinishing)
        assertEquals("用户拒绝权限申请，请到设置里打开相关权限", getTextOfLatestToast())

        val extra = "android.content.pm.extra.REQUEST_PERMISSIONS"
        // One CAMERA name with result -1 (PERMISSION_DENIED), the result data the permission
        // contract reads.
        val denial = Intent().putExtra("${extra}_NAMES", arrayOf(CAMERA)).putExtra("${extra}_RESULTS", intArrayOf(-1))
        for (answer in listOf("cancel", "deny", "never", "grant")) {
            // Clearing every stored flag makes the consent dialog appear again on each pass.
            prefs.edit().clear().commit()
            val activity = start(false, granted = false).get()
            // The last two dialogs shown are the tip notice and the consent dialog, in that order.
            val (notice, consent) = ShadowDialog.getShownDialogs().takeLast(2)
            assertTrue(notice.isShowing && consent.isShowing)
            if (answer == "grant") shadowOf(getApplication()).grantPermissions(CAMERA)
            // For "deny" the rationale is true, so never is false. For "never" it is false, so
            // never is true and the settings page opens.
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(CAMERA, answer == "deny")
            consent.findViewById<View>(if (answer == "cancel") R.id.premiss_cancel else R.id.premiss_agree).performClick()
            FakeCamera.pump(100)
            // Only the deny and never branches launch a request that needs a faked answer.
            if (answer == "deny" || answer == "never") shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, denial)
            assertFalse(answer, notice.isShowing)
            assertEquals(answer == "grant", prefs.getBoolean("ISHASCAMERAPERMISS", false))
            // Every answer but grant stores isGetCameraPremiss and finishes the screen.
            assertEquals(answer != "grant", prefs.getBoolean("isGetCameraPremiss", false))
            assertEquals(answer != "grant", activity.isFinishing)
            if (answer == "grant") assertTrue(activity.bound())
            else assertEquals("没有相机授权与本地存储权限授权，无法使用！".takeIf { answer != "never" } ?: "被永久拒绝授权，请手动授予存储权限！", getTextOfLatestToast())
            assertEquals(if (answer == "never") Settings.ACTION_APPLICATION_DETAILS_SETTINGS else null, shadowOf(activity).nextStartedActivity?.action)
        }
        // granted once, then revoked in the settings: asked again
        val revoked = start(false, camera = false).get()
        // The last loop pass stored a grant and cleared isGetCameraPremiss, so the revoked CAMERA
        // brings both dialogs back and the screen stays open.
        assertTrue(ShadowDialog.getShownDialogs().takeLast(2).all { it.isShowing } && !revoked.isFinishing)
    }

    @Test
    fun blowUpAndScanLayouts() {
        val blowUp = start(true).get()
        assertEquals(View.VISIBLE, blowUp.findViewById<View>(R.id.fangda_layout).visibility)
        assertEquals(View.GONE, blowUp.findViewById<View>(R.id.bottom_scan_layout).visibility)
        // Scan mode comes from the scan_status extra. It hides the bottom bar, the lens switch and
        // the blow-up panel.
        val scan = start(false, scan = true).get()
        val lottie = scan.findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.scan_lottie)
        // the animation's asset is loaded, shown, and looping (Robolectric's animator shadow caps an endless repeat)
        assertTrue(FakeCamera.pump(5000) { lottie.composition != null } && lottie.isShown && lottie.repeatCount != 0)
        assertEquals(View.GONE, scan.findViewById<View>(R.id.bottom_scan_layout).visibility)
        assertEquals(View.GONE, scan.findViewById<View>(R.id.camera_switch_button).visibility)
        assertEquals(View.GONE, scan.findViewById<View>(R.id.fangda_layout).visibility)
    }

    @Test
    fun brightnessAndZoomStepsStayInBounds() {
        val activity = start(true).get()
        assertTrue(activity.bound())
        activity.tap(R.id.tiaoliangTv)
        // One tap is expected to give 132/255. Further taps stop at 252/255 going up and at 2/255
        // going down, and one more tap at either bound changes nothing.
        assertEquals(132 / 255f, activity.brightness)
        activity.tap(R.id.tiaoliangTv, 13)
        assertEquals(252 / 255f, activity.brightness)
        activity.tap(R.id.tiaoanTv, 27)
        assertEquals(2 / 255f, activity.brightness)
        activity.tap(R.id.tiaoanTv)
        assertEquals(2 / 255f, activity.brightness)
        activity.findViewById<android.widget.SeekBar>(R.id.light_zoom).progress = 51
        // The brightness seek bar sets progress / 255, so 51 gives 0.2.
        assertEquals(0.2f, activity.brightness)

        val zoom = { FakeCamera.pump(200); backCamera().zoomState.value!!.linearZoom }
        // Each tap adds 0.05 linear zoom: 7 taps give 0.35, and 20 more would pass 1, so the zoom
        // stops at 1. Going down, 10 taps give 0.5, and 17 more stop at 0.
        activity.tap(R.id.fangdaTv, 7)
        assertEquals(0.35f, zoom(), 0.01f)
        activity.tap(R.id.fangdaTv, 20)
        assertEquals(1f, zoom(), 0.01f)
        activity.tap(R.id.suoxiaoTv, 10)
        assertEquals(0.5f, zoom(), 0.01f)
        activity.tap(R.id.suoxiaoTv, 17)
        assertEquals(0f, zoom(), 0.01f)
        activity.findViewById<android.widget.SeekBar>(R.id.linear_zoom).progress = 80
        // The zoom seek bar sets progress / 100, so 80 gives 0.8.
        assertEquals(0.8f, zoom(), 0.01f)
    }

    @Test
    fun torchOnOffFrontAndNoFlash() {
        val controller = start(false)
        val activity = controller.get()
        assertTrue(activity.bound())
        activity.tap(R.id.shanguangdeng_ll)
        assertTrue(FakeCamera.pump(5000) { activity.flashIcon() == R.drawable.icon_flash_open })
        assertEquals(TorchState.ON, backCamera().torchState.value)
        activity.tap(R.id.shanguangdeng_ll)
        assertTrue(FakeCamera.pump(5000) { activity.flashIcon() == R.drawable.icon_flash_close })
        assertEquals(TorchState.OFF, backCamera().torchState.value)
        // Turns the torch on again, so switching to the front lens must turn it off, as checked
        // below.
        activity.tap(R.id.shanguangdeng_ll)
        FakeCamera.pump(500)

        activity.tap(R.id.camera_switch_button)
        // On the front lens the flash button is disabled, and a tap only shows a toast.
        assertTrue(FakeCamera.pump(5000) { !activity.findViewById<View>(R.id.flash_switch_button).isEnabled })
        assertEquals(TorchState.OFF, backCamera().torchState.value)
        activity.tap(R.id.shanguangdeng_ll)
        assertEquals("前置摄像头不支持手电筒", getTextOfLatestToast())
        activity.tap(R.id.camera_switch_button)
        // Back on the rear lens, the icon shows closed and the flash button is enabled again.
        assertTrue(FakeCamera.pump(5000) { activity.flashIcon() == R.drawable.icon_flash_close && activity.findViewById<View>(R.id.flash_switch_button).isEnabled })
        activity.tap(R.id.shanguangdeng_ll)
        assertTrue(FakeCamera.pump(5000) { activity.flashIcon() == R.drawable.icon_flash_open })

        val cameras = shadowOf(getApplication().getSystemService(CameraManager::class.java))
        controller.destroy()
        // Destroying the screen must leave camera "0" with its torch off.
        assertEquals(false, cameras.getTorchMode("0"))
    }

    @Test
    fun noFlashUnitDisablesTheTorch() {
        // No flash unit: the button stays disabled with the closed icon.
        val activity = start(false, flash = false).get()
        FakeCamera.pump(2000)
        assertFalse(activity.findViewById<View>(R.id.flash_switch_button).isEnabled)
        assertEquals(R.drawable.icon_flash_close, activity.flashIcon())
    }
}
