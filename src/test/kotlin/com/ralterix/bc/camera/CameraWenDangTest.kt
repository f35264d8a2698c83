/*
 * Exercises the photo-archive camera screen over FakeCamera, whose shadows stand in for the camera
 * HAL and preview surface. Permission branches are driven by the "share_data" flags, faked grants
 * and direct permission results. Camera state is polled through ProcessCameraProvider while
 * FakeCamera.pump idles the looper and plays frames. started() is the shared precondition: it
 * grants all permissions and waits until the back lens is OPEN before the bar, focus, switch and
 * capture checks.
 */
package com.ralterix.bc.camera

import android.Manifest.permission.*
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.os.Looper.getMainLooper
import android.os.SystemClock.uptimeMillis
import android.provider.Settings
import android.view.*
import android.widget.*
import androidx.camera.core.CameraSelector.*
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ralterix.bc.MainActivity
import com.ralterix.bc.accounts.ui.MenuFragment
import com.tools.box.R
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import org.robolectric.util.ReflectionHelpers.getField
import stubs.camera.*

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = [FakeSession::class, FakeSurfaceImage::class, FakeSurfaceView::class])
class CameraWenDangTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var main: MainActivity
    private val app get() = getApplication()
    private val prefs get() = app.getSharedPreferences("share_data", 0)
    private val refused get() = prefs.getBoolean("isGetCameraPremiss", false)
    // These are the permissions the screen must request together, as permissionBranches asserts.
    private val all = arrayOf(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

    @Before
    fun start() {
        MenuFragment.instance = null
        // FakeCamera must be installed before MainActivity exists, so that the provider
        // re-initialises with the fake back and front cameras.
        FakeCamera.install(app)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    // The controller is not yet created, so each caller picks create() or setup().
    private fun launch() = compose.onNodeWithText("拍照存档").performClick()
        .let { Robolectric.buildActivity(CameraWenDangActivity::class.java, shadowOf(main).nextStartedActivity) }

    // first throws if no camera has that lens facing.
    private fun lens(facing: Int) = ProcessCameraProvider.getInstance(app).get().availableCameraInfos.first { it.lensFacing == facing }

    // A null camera state counts as not open.
    private fun opened(facing: Int) = lens(facing).cameraState.value?.type == CameraState.Type.OPEN

    private fun consent(button: Int) = ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()

    private fun started(): ActivityController<CameraWenDangActivity> {
        shadowOf(app).grantPermissions(*all)
        prefs.edit().putBoolean("ISHASCAMERAPERMISS", true).commit()
        // setup() alone does not open the camera; pump plays frames for up to 10 s until the back
        // lens reports OPEN.
        return launch().setup().also { assertTrue(FakeCamera.pump(10_000) { opened(LENS_FACING_BACK) }) }
    }

    @Test
    fun permissionBranches() {
        val cancelled = launch().setup().get()
        // With no flags and no grants, the screen shows two dialogs, and cancel must finish it
        // with the no-permission toast.
        assertEquals(2, ShadowDialog.getShownDialogs().count { it.isShowing })
        consent(R.id.premiss_cancel)
        assertTrue(refused && cancelled.isFinishing)
        assertEquals("没有相机授权与本地存储权限授权，无法使用！", getTextOfLatestToast())
        // With the refused flag already set, create() alone finishes the screen and toasts.
        assertTrue(launch().create().get().isFinishing)
        assertTrue(getTextOfLatestToast().startsWith("用户拒绝"))
        // Storage is granted from here on, so only CAMERA decides the loop's outcome.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        for (never in listOf(false, true)) {
            prefs.edit().clear().commit()
            val denied = launch().setup().get()
            // never=true means no rationale can be shown, which must lead to the app-details
            // settings screen.
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, !never)
            consent(R.id.premiss_agree)
            val asked = shadowOf(denied).lastRequestedPermission
            assertEquals(all.toSet(), asked.requestedPermissions.toSet())
            // Drains the permission-request activity, so that the later check sees only what the
            // denial started.
            shadowOf(denied).nextStartedActivity
            // The denial goes straight to the activity's callback with the code it requested
            // under.
            denied.onRequestPermissionsResult(asked.requestCode, arrayOf(CAMERA), intArrayOf(-1))
            assertTrue(refused && denied.isFinishing)
            assertEquals(if (never) Settings.ACTION_APPLICATION_DETAILS_SETTINGS else null, shadowOf(denied).nextStartedActivity?.action)
        }
        prefs.edit().clear().commit()
        shadowOf(app).grantPermissions(CAMERA)
        val granted = launch().setup().get()
        consent(R.id.premiss_agree)
        // Agreeing after CAMERA is granted opens the back lens and stores ISHASCAMERAPERMISS.
        assertTrue(FakeCamera.pump(10_000) { opened(LENS_FACING_BACK) })
        assertTrue(prefs.getBoolean("ISHASCAMERAPERMISS", false))
        granted.findViewById<View>(R.id.back).performClick()
        assertTrue(granted.isFinishing)
        prefs.edit().putBoolean("isGetCameraPremiss", true).commit()
        assertFalse(launch().setup().get().isFinishing) // refused once, granted since
        shadowOf(app).denyPermissions(CAMERA)
        prefs.edit().remove("isGetCameraPremiss").commit()
        launch().setup() // granted once, revoked since: asked again
        // ISHASCAMERAPERMISS is still stored, yet the revoked grant must bring the consent dialog
        // back.
        assertTrue(ShadowDialog.getLatestDialog().let { it is com.ralrobex.scanlibrary.dialog.CameraPremissDialog && it.isShowing })
    }

    @Test
    fun barsFocusSwitchAndBackKey() {
        val camera = started().get()
        camera.findViewById<SeekBar>(R.id.light_zoom).progress = 51
        // Progress 51 on the light bar must give a window brightness of 0.2, within 0.001.
        assertEquals(0.2f, camera.window.attributes.screenBrightness, 0.001f)
        camera.findViewById<SeekBar>(R.id.linear_zoom).progress = 50
        // The zoom reaches CameraX only through FakeSession echoing CONTROL_ZOOM_RATIO into
        // capture results, so frames must be pumped.
        assertTrue(FakeCamera.pump(5_000) { lens(LENS_FACING_BACK).zoomState.value!!.linearZoom in 0.49f..0.51f })
        val t = uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down and an up at (300, 400) with the same timestamp make a single tap on the
            // viewfinder.
            camera.findViewById<View>(R.id.viewFinder).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 300f, 400f, 0))
        shadowOf(getMainLooper()).idleFor(400, MILLISECONDS)
        val focus = camera.findViewById<ImageView>(R.id.focus_view)
        // After an AF trigger, FakeSession reports ACTIVE_SCAN for two results and then
        // FOCUSED_LOCKED, and the focus view must turn green.
        assertTrue(FakeCamera.pump(5_000) { focus.colorFilter == PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP) })
        camera.findViewById<View>(R.id.camera_switch_button).performClick()
        // The switch must leave only the front lens open.
        assertTrue(FakeCamera.pump(10_000) { opened(LENS_FACING_FRONT) && !opened(LENS_FACING_BACK) })
        assertTrue(camera.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(camera.isFinishing)
    }

    /** The model of the view's Glide request, once its picture is shown. */
    private fun ImageView.loaded() = getField<Any>(getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag), "model")
        .takeIf { FakeCamera.pump(5_000) { drawable is BitmapDrawable } }

    @Test
    fun captureShowsThePhotoAndTheAlbumTheNewest() {
        val screen = started()
        val camera = screen.get()
        val album = camera.findViewById<ImageView>(R.id.photo_view_button)
        // Before any capture, the album button's Glide model is the placeholder drawable resource.
        assertEquals(R.drawable.camera_ic_photo, album.loaded())
        camera.findViewById<View>(R.id.camera_capture_button).performClick()
        // The capture completes asynchronously on pumped frames, so the test peeks without
        // consuming until the display screen is started.
        assertTrue(FakeCamera.pump(10_000) { shadowOf(camera).peekNextStartedActivity() != null })
        val show = shadowOf(camera).nextStartedActivity
        val photo = File(show.getStringExtra("photo_path")!!)
        // A second JPEG is expected beside the photo in external Pictures, named with "_c.jpg",
        // and of the same width.
        val copy = File(app.getExternalFilesDir("Pictures"), photo.nameWithoutExtension + "_c.jpg")
        assertEquals(BitmapFactory.decodeFile(photo.path).width, BitmapFactory.decodeFile(copy.path).width)
        val shown = Robolectric.buildActivity(DisplayPicActivity::class.java, show).setup().get()
        assertNotNull((shown.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ImageView).loaded())
        // Pausing and resuming must reload the album button with the newest copy.
        screen.pause().resume()
        assertEquals(copy.path, album.loaded())
    }
}
