package com.ralrobex.scanlibrary.img

import android.app.Activity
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
    private val grid get() = fragment.requireView().findViewById<RecyclerView>(R.id.image_source_list)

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
        ImageSourceFragment::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fragment = ImageSourceFragment.newInstance()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitFor { ShadowDialog.getShownDialogs().none { it is LoadingDialog && it.isShowing } }
        grid.measure(0, 0); grid.layout(0, 0, 1080, 2000)
        return files
    }

    private fun click(id: Int) = fragment.requireView().findViewById<View>(id).performClick()
    private fun count() = fragment.requireView().findViewById<TextView>(R.id.select_num).text.toString()
    private fun tapSelect(vararg positions: Int) = positions.forEach {
        grid.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.select).performClick()
    }

    @Test
    fun picturesOnTheStorageFillTheGrid() {
        open(3)
        assertTrue(ShadowDialog.getShownDialogs().any { it is LoadingDialog })
        assertEquals(3, grid.adapter!!.itemCount)
        assertEquals(3, grid.childCount)
        assertEquals("(0/3)", count())
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.empty_layout).visibility)
    }

    @Test
    fun noPicturesShowsTheEmptyLayout() {
        open(0)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.empty_layout).visibility)
    }
}
