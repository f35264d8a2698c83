/*
 * Robolectric tests for ImageSourceFragment hosted in a plain AppCompatActivity. open() writes
 * small PNGs into DCIM/Camera, clears the fragment's static instance and adds a new fragment. It
 * then waits for the loading dialog to close, so the grid reflects those files. The tests check
 * the selection counter, deleting and saving selected files, saving to the Pictures/ScanBox
 * gallery, the prompt when nothing is selected, and the detail screen's dispose dialog, whose
 * delete result is handed back to the host.
 */
package com.ralrobex.scanlibrary.img

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.ralrobex.scanlibrary.R
import com.ralrobex.scanlibrary.dialog.LoadingDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImageSourceFragmentTest {
    private lateinit var host: AppCompatActivity
    private lateinit var fragment: ImageSourceFragment
    /**
     * Looked up on each access, so it always sees the fragment's current view.
     */
    private val grid get() = fragment.requireView().findViewById<RecyclerView>(R.id.image_source_list)

    /**
     * Idles the main looper up to 300 times, with 10 ms sleeps, so background work on other
     * threads can finish. It fails after about 3 s.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Writes [n] pictures onto the storage and hosts the fragment as the README's example does. */
    private fun open(n: Int): List<File> {
        val dir = File(Environment.getExternalStorageDirectory(), "DCIM/Camera").apply { mkdirs() }
        val files = (1..n).map { i ->
            File(dir, "p$i.png").apply { outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        }
        // Clears the static instance by reflection, so newInstance does not hand back a fragment
        // from an earlier test.
        ImageSourceFragment::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fragment = ImageSourceFragment.newInstance()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The grid is only filled once loading ends, so every test waits for the loading dialog to
        // close first.
        waitFor { ShadowDialog.getShownDialogs().none { it is LoadingDialog && it.isShowing } }
        return files
    }

    private fun gallery() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ScanBox")
    private fun click(id: Int) = fragment.requireView().findViewById<View>(id).performClick()
    private fun count() = fragment.requireView().findViewById<TextView>(R.id.select_num).text.toString()
    private fun tapSelect(vararg positions: Int) = positions.forEach {
        // Needs the view holder to be laid out already. With three small items, all are bound.
        grid.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.select).performClick()
    }

    @Test
    fun picturesOnTheStorageFillTheGrid() {
        open(3)
        assertTrue(ShadowDialog.getShownDialogs().any { it is LoadingDialog })
        assertEquals(3, grid.adapter!!.itemCount)
        assertEquals(3, grid.childCount)
        // The counter reads (selected/total).
        assertEquals("(0/3)", count())
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.empty_layout).visibility)
    }

    @Test
    fun noPicturesShowsTheEmptyLayout() {
        open(0)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.empty_layout).visibility)
    }

    @Test
    fun selectMarksAndSelectAllOrNoneCount() {
        open(3)
        tapSelect(0, 2)
        assertEquals("(2/3)", count())
        click(R.id.select_all)
        assertEquals("(3/3)", count())
        click(R.id.select_cancel)
        assertEquals("(0/3)", count())
    }

    @Test
    fun deleteRemovesTheSelectedFiles() {
        val files = open(3)
        // The first two entries of imgLists, which the test expects at adapter positions 0 and 1.
        val chosen = fragment.imgLists.take(2).map { File(it.path) }
        tapSelect(0, 1)
        click(R.id.source_delete_bt)
        waitFor { ShadowToast.getTextOfLatestToast() == "删除成功" }
        assertTrue(chosen.none { it.exists() })
        // The single file left must be the one not chosen, in order.
        assertEquals(files - chosen.toSet(), fragment.imgLists.map { File(it.path) })
        assertEquals(1, grid.adapter!!.itemCount)
        assertEquals("(0/1)", count())
    }

    @Test
    fun saveWritesEverySelectedPictureToTheGallery() {
        open(3)
        tapSelect(0, 2)
        click(R.id.source_recover_bt)
        waitFor { ShadowToast.getTextOfLatestToast() == "保存成功" }
        // Two selected pictures give two files in the gallery folder.
        assertEquals(2, gallery().list()!!.size)
    }

    @Test
    fun deleteOrSaveWithoutSelectionAsksForOne() {
        val files = open(2)
        for (button in listOf(R.id.source_delete_bt, R.id.source_recover_bt)) {
            ShadowToast.reset()
            click(button)
            assertEquals("请至少选中一个文件", ShadowToast.getTextOfLatestToast())
        }
        // Neither button may touch the files when nothing is selected.
        assertTrue(files.all { it.exists() })
    }

    private fun openDetail(): Pair<Intent, ImgDetailsActivity> {
        grid.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.pic).performClick()
        // The detail screen was started for a result, so the test can hand its result back to the
        // host.
        val started = shadowOf(host).nextStartedActivityForResult.intent
        return started to Robolectric.buildActivity(ImgDetailsActivity::class.java, started).setup().get()
    }

    private fun dispose(detail: Activity) = detail.findViewById<View>(R.id.dispose).performClick()
        .let { ShadowDialog.getLatestDialog() as DisposeDialog }

    @Test
    fun saveInTheDetailWritesToTheGallery() {
        open(2)
        val dialog = dispose(openDetail().second)
        assertEquals("删除或保存这张图片？", dialog.getTipsText().text)
        dialog.getSaveText().performClick()
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        assertEquals(1, gallery().list()!!.size)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun deleteInTheDetailDropsThePictureFromTheGrid() {
        open(3)
        val picked = fragment.imgLists[1]
        val (started, detail) = openDetail()
        dispose(detail).getDeleteText().performClick()
        assertFalse(File(picked.path).exists())
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        // Delivering the detail's RESULT_OK to the host is what makes the fragment drop the
        // deleted picture from its list and grid.
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, shadowOf(detail).resultIntent)
        assertEquals(2, grid.adapter!!.itemCount)
        assertFalse(picked in fragment.imgLists)
    }
}
