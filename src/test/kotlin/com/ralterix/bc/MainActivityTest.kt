/*
 * Launches MainActivity under Robolectric and checks that its Compose menu shows the title, the
 * photo-archive entry, each tool as an icon with a content description and a label, and the four
 * cards. The 360x800 dp screen gives the menu its room, since assertIsDisplayed fails for nodes
 * laid out off screen.
 */
package com.ralterix.bc

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class MainActivityTest {
    /**
     * An empty rule, because Robolectric starts the activity itself. The rule only finds and
     * checks the nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launcherShowsTheMenu() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("坚果扫描宝").assertIsDisplayed()
        compose.onNodeWithText("拍照存档").assertIsDisplayed()
        for (tool in listOf("花草识别", "果蔬识别", "动物识别", "添加水印", "马赛克")) {
            compose.onNodeWithContentDescription(tool).assertIsDisplayed()
            compose.onNodeWithText(tool).assertIsDisplayed()
        }
        for (card in listOf("记事本", "文字识别", "扫描二维码", "生成二维码")) compose.onNodeWithText(card).assertIsDisplayed()
    }
}
