/*
 * Drives the Pickary screen against a local Pickary server, with a signed-in user and the reading
 * language set to Chinese before each test. A test either launches MainActivity and switches to
 * the Pickary tab, or composes PickaryScreen alone. It then casts a question through castAndRead,
 * which types it, can switch to two-option mode, and waits for the reading to finish. Assertions
 * look at the rendered text, the server's request count, started share intents, the reports table,
 * and the server's streaming speed for a reading that is cut short.
 */
package app.gartevia.android.pickary

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import app.gartevia.android.MainActivity
import app.gartevia.android.model.pickary.LanguagePreference
import app.gartevia.android.model.pickary.LanguageStore
import app.gartevia.android.model.pickary.ReadingLanguage
import app.gartevia.android.model.pickary.Strings
import app.gartevia.android.stubs.pickary.PickaryServer
import app.gartevia.android.testing.TestBackend
import app.gartevia.android.ui.pickary.PickaryScreen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PickaryTest {
    companion object {
        /** Started once per class loader, before the view model reads the setting. */
        val server = PickaryServer().start().also { System.setProperty("gartevia.pickary.url", it.url) }
    }

    private val compose = createComposeRule()

    /**
     * The chain registers ComponentActivity with the package manager before the compose rule
     * launches it.
     */
    @get:Rule val chain: RuleChain = TestBackend.withComponentActivity(compose)
    private val app = TestBackend.app
    private val languages = LanguageStore(app)
    /**
     * strings is a var so a test can switch it to English. Every helper finds its labels through
     * it, so it must match the language chosen in languages.
     */
    private var strings = Strings.of(ReadingLanguage.CHINESE)

    @Before
    fun signIn() {
        // androidx keeps the first test's application in a static factory: each test has its own.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        runBlocking { TestBackend.signUp(app.container.authService) }
        // Chinese is chosen in every test, so the Chinese strings above match the screen unless a
        // test switches both.
        languages.choose(LanguagePreference.CHINESE)
    }

    private var activity: ActivityScenario<MainActivity>? = null

    /**
     * The activity is closed only when a test launched one, but both repositories are stopped
     * after every test.
     */
    @After fun stop() { activity?.close(); app.container.socialRepository.stop(); app.container.chatRepository.stop() }

    private fun show() = compose.setContent { PickaryScreen(languages) }

    /** Asks [question] (an A/B question when [options] are given) and waits for the whole reading. */
    private fun castAndRead(question: String, vararg options: String) {
        compose.onNodeWithText(strings.questionHint).performTextInput(question)
        // Choice mode has to be selected before the two option fields can be typed into. Exactly
        // two options are read: A from the first and B from the second.
        if (options.isNotEmpty()) {
            click(strings.modeChoice)
            compose.onNodeWithText(strings.optionA).performTextInput(options[0])
            compose.onNodeWithText(strings.optionB).performTextInput(options[1])
        }
        click(strings.castAction)
        // Both conditions must hold at once within 10 s: the text-share action is present and no
        // indeterminate progress bar remains.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(strings.shareText)).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
    }

    /** Clicks the node with [text], scrolled into view first. */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun chooserTarget(): Intent =
        shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun castShowsChartStreamsReadingAndArchivesIt() {
        activity = ActivityScenario.launch(Intent(app, MainActivity::class.java))
        // Clicking the Pickary tab label of MainActivity opens the screen under test.
        compose.onNodeWithText("Pickary").performClick()
        castAndRead("今年换工作好吗？")
        compose.onNodeWithText(strings.primaryHexagram).assertExists()
        compose.onNodeWithText("本文由本地测试服务器", substring = true).assertExists()
        compose.onNodeWithText(strings.tierFree).assertExists()
        click(strings.newQuestion)
        // After New question, the archived question is listed. Opening it shows the stored reading
        // text again.
        click("今年换工作好吗？")
        compose.onNodeWithText("本文由本地测试服务器", substring = true).assertExists()
        click(strings.newQuestion)
        // Delete, with the archive listed, removes the entry, so its question text disappears.
        click(strings.delete)
        compose.onNodeWithText("今年换工作好吗？").assertDoesNotExist()
    }

    @Test
    fun blankQuestionIsNotCast() {
        show()
        // The request count before the attempt. If it is unchanged afterwards, no request went out
        // for a question of only spaces.
        val before = server.requestCount
        compose.onNodeWithText(strings.questionHint).performTextInput("   ")
        click(strings.castAction)
        compose.waitForIdle()
        // A cast would show the busy indicator in place of the label, or have reached the server.
        compose.onNodeWithText(strings.castAction).assertExists()
        assertEquals(before, server.requestCount)
    }

    @Test
    fun choiceQuestionBadgesBothOptions() {
        show()
        castAndRead("去哪座城市？", "北京", "上海")
        // Each option gets its own badge, labelled with the badge string followed by A or B.
        compose.onNodeWithText("${strings.optionBadge} A").assertExists()
        compose.onNodeWithText("${strings.optionBadge} B").assertExists()
    }

    @Test
    fun readingIsSharedAsTextAndAsImage() {
        show()
        castAndRead("下周出行顺利吗？")
        click(strings.shareText)
        val text = chooserTarget().getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text must start with the app title inside 【】 brackets and must contain the
        // question.
        assertTrue(text, text.startsWith("【${strings.appTitle}】") && "下周出行顺利吗？" in text)
        click(strings.shareImage)
        assertEquals("image/png", chooserTarget().type)
        // The image is written under shared/pickary-reading.png in the cache and must be 1080
        // pixels wide.
        val image = BitmapFactory.decodeFile(File(app.cacheDir, "shared/pickary-reading.png").path)
        assertEquals(1080, image.width)
    }

    @Test
    fun generatedContentIsReported() {
        show()
        castAndRead("这次考试能过吗？")
        click(strings.reportAction)
        // The wait accepts either outcome, so a failed report is caught by the next assertion
        // instead of a timeout.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(strings.reportSubmitted) or hasText(strings.reportFailed)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(strings.reportSubmitted).assertExists()
        val report = TestBackend.server.rows("reports").last()
        // toString of a JSON string primitive keeps its quotes, hence the quoted expected value.
        assertEquals("\"pickary_ai_generated_content\"", report["reason"].toString())
    }

    @Test
    fun readingDismissedWhileStreamingAddsNothingToTheNext() {
        show()
        // The first reading streams slowly, so it is still coming in when it is dismissed.
        server.streamBytesPerTenthSecond = 64
        compose.onNodeWithText(strings.questionHint).performTextInput("第一问")
        click(strings.castAction)
        // Waits only until the first reading's text starts to appear, so its stream is still
        // running.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("本文由本地测试服务器", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The limit is lifted so the second reading can stream at full speed.
        server.streamBytesPerTenthSecond = Long.MAX_VALUE
        click(strings.newQuestion)
        castAndRead("第二问")
        // On each call, reads the whole text of the node holding the second question's line as one
        // string.
        val reading = { compose.onNode(hasText("所问：第二问", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString() }
        // Given the time the first stream needs to end, none of its text (its question, a second chart) shows up.
        val mixed = runCatching { compose.waitUntil(3_000) { "第一问" in reading() || reading().split("世爻在第").size > 2 } }
        assertTrue(reading(), mixed.isFailure)
    }

    @Test
    fun englishReadingAfterLanguageSwitch() {
        // The stored preference and the local strings both switch, so lookups match the English
        // screen.
        languages.choose(LanguagePreference.ENGLISH)
        strings = Strings.of(ReadingLanguage.ENGLISH)
        show()
        castAndRead("Should I move?")
        compose.onNodeWithText(strings.primaryHexagram).assertExists()
        compose.onNodeWithText("Stand-in text from the local test server", substring = true).assertExists()
    }
}
