package com.ralterix.bc.translation

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import com.ralterix.bc.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Shared by the screen tests: activities started here are closed after each test. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
abstract class ScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val opened = mutableListOf<ActivityController<*>>()

    @After fun close() {
        opened.forEach { it.close() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()

    /** Waits for an answer from a server thread. */
    fun until(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** Waits for toast number [count] and checks that no other follows and that it says [text]. */
    fun assertToasts(count: Int, text: String) {
        until { ShadowToast.shownToastCount() >= count }
        compose.waitForIdle()
        assertEquals(count, ShadowToast.shownToastCount())
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    /** The launcher, switched by its bottom bar to [tab], with [input] typed into the screen's field. */
    fun launcher(tab: Int, input: String): Activity = start(MainActivity::class.java).also {
        it.findViewById<View>(tab).performClick()
        compose.onNode(hasSetTextAction()).performTextInput(input)
    }
}
