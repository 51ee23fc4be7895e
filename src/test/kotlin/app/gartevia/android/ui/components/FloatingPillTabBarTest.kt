/*
 * Robolectric Compose test that renders a three-tab FloatingPillTabBar in GarteViaTheme, clicks
 * "Chats" and checks the result. The test-owned `selected` state decides each item's selected
 * flag, and each item's callback writes its label back, so a click changes the state and the bar
 * recomposes. It also checks the badge count and saves a PNG of the screen.
 */
package app.gartevia.android.ui.components

import android.graphics.Bitmap
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import app.gartevia.android.testing.TestBackend
import app.gartevia.android.ui.theme.GarteViaTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes captureToImage at the end draw real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FloatingPillTabBarTest {
    private val rule = createComposeRule()

    @get:Rule val chain: RuleChain = TestBackend.withComponentActivity(rule)

    @Test
    fun clickSwitchesTabAndBadgeShowsCount() {
        // Compose state, so the click callback's write recomposes the bar with new selected flags.
        var selected by mutableStateOf("Cards")
        val tabs = listOf("Cards" to Icons.Filled.CreditCard, "Chats" to Icons.Filled.ChatBubble, "Settings" to Icons.Filled.Settings)
        rule.setContent {
            GarteViaTheme {
                FloatingPillTabBar(items = tabs.map { (label, icon) ->
                    PillTabItem(icon, label, selected == label, badge = if (label == "Chats") 3 else 0) { selected = label }
                })
            }
        }
        rule.onNodeWithText("Chats").performClick()
        assertEquals("Chats", selected)
        rule.onNodeWithText("Chats").assertIsSelected()
        rule.onNodeWithText("Cards").assertIsNotSelected()
        // Searches the unmerged tree, where the badge text is its own node.
        rule.onNodeWithText("3", useUnmergedTree = true).assertIsDisplayed()

        // Without the directory, outputStream below would fail to open the file.
        File("target").mkdirs()
        File("target/pill-tab-bar.png").outputStream().use {
            // PNG is lossless, so the quality argument of 100 has no effect.
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
