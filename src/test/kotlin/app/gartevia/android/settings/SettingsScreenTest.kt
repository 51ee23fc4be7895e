package app.gartevia.android.settings

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.CreationExtras
import app.gartevia.android.data.crypto.LocationCrypto
import app.gartevia.android.data.crypto.RecoveryCode
import app.gartevia.android.model.Friendship
import app.gartevia.android.model.pickary.LanguagePreference
import app.gartevia.android.model.pickary.LanguageStore
import app.gartevia.android.model.pickary.PickaryTabVisibility
import app.gartevia.android.testing.TestBackend
import app.gartevia.android.ui.cards.CardsScreen
import app.gartevia.android.ui.root.RootViewModel
import app.gartevia.android.ui.root.RootViewModelFactory
import app.gartevia.android.ui.settings.SettingsScreen
import app.gartevia.android.ui.theme.GarteViaTheme
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The Settings tab with the real view model, signed in on the Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        val app = TestBackend.app
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }.around(rule)

    private val server = TestBackend.server
    private val container get() = TestBackend.app.container
    private val pickary by lazy { PickaryTabVisibility(TestBackend.app) }
    private val languages by lazy { LanguageStore(TestBackend.app) }
    private lateinit var vm: RootViewModel
    private lateinit var me: String
    /** Set when a test turns to another user's Cards tab. */
    private var cardsOf by mutableStateOf<RootViewModel?>(null)

    /** Signs a new user in, lets [setup] write their rows, then shows Settings once their profile is in. */
    private fun start(email: String = TestBackend.newEmail(), setup: () -> Unit = {}) {
        me = runBlocking { TestBackend.signUp(container.authService, email) }.id
        setup()
        vm = RootViewModelFactory(container).create(RootViewModel::class.java, CreationExtras.Empty)
        rule.setContent { GarteViaTheme { cardsOf?.let { CardsScreen(it) } ?: SettingsScreen(vm, languages, pickary) } }
        waitUntil { vm.currentProfile.value != null }
    }

    @After fun stop() { container.socialRepository.stop(); container.chatRepository.stop() }

    private fun row(table: String, key: String, id: String) = server.rows(table).firstOrNull { it.text(key) == id }
    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull
    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /** Waits with the main looper running, where the view model's work resumes. */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); condition() }
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun myCardEditsShowOnAFriendsCardsTab() {
        val friendEmail = TestBackend.newEmail()
        val friend = server.createUser(friendEmail, TestBackend.PASSWORD)
        start {
            server.upsert("friendships", buildJsonObject {
                put("pair_id", Friendship.makeId(me, friend)); put("user_a", me); put("user_b", friend)
                put("created_by", me); put("approved", true); put("created_at", System.currentTimeMillis() / 1000.0)
            })
        }
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Mia Chen")
        rule.onNode(hasSetTextAction() and hasText("Job title")).performTextInput("Designer")
        rule.onNode(hasSetTextAction() and hasText("Company")).performTextInput("Studio")
        waitUntil { row("profiles", "id", me)?.let { it.text("display_name") == "Mia Chen" && it.text("company") == "Studio" } == true }

        click("Change photo")
        val photo = File(rule.activity.cacheDir, "me.png")
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitUntil { row("profiles", "id", me)?.text("avatar_b64") != null }

        // The friend signs in on this device and opens their Cards tab.
        stop()
        runBlocking { container.authService.signIn(friendEmail, TestBackend.PASSWORD) }
        cardsOf = RootViewModelFactory(container).create(RootViewModel::class.java, CreationExtras.Empty)
        waitFor("Designer · Studio")
        rule.onNodeWithContentDescription("Mia Chen").assertExists()
    }

    @Test
    fun pausingSharingReachesTheServer() {
        start()
        click("Pause location sharing")
        waitUntil { row("profiles", "id", me)?.text("pause_sharing") == "true" }
        click("Location settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test
    fun chatSettingsReachTheChatRepositoryAndServer() {
        start()
        click("Send read receipts")
        rule.onNodeWithContentDescription("Blue green").performScrollTo().performClick()
        click("Use nicknames in alerts")
        // The thread sends read receipts and draws bubbles by these values.
        assertFalse(container.chatRepository.sendReadReceipts)
        assertEquals("blueGreen", container.chatRepository.chatAccentPaletteId)
        waitUntil { row("notification_preferences", "owner_id", me)?.text("prefer_nickname_alerts") == "true" }
    }

    @Test
    fun chatKeyBackupRestoresOnAFreshInstallAndRefusesAWrongCode() {
        start()
        val original = container.deviceKeyStore.identityPrivateKey()
        waitFor("No backup yet")
        click("Create chat backup")
        click("Copy")
        val code = TestBackend.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        click("I've saved it")
        waitFor("Chat backup saved")

        // On a fresh install this device has a key of its own.
        container.deviceKeyStore.adoptRestoredKey(LocationCrypto.newIdentityPrivateKey())
        val field = rule.onNode(hasSetTextAction() and hasText("Recovery code"))
        field.performScrollTo().performTextInput(RecoveryCode.format(RecoveryCode.newSecret()))
        click("Restore")
        waitFor("Wrong recovery code.")
        field.performTextReplacement(code)
        click("Restore")
        waitFor("Chats restored")
        assertArrayEquals(original, container.deviceKeyStore.identityPrivateKey())
    }

    @Test
    fun unblockingRemovesTheBlock() {
        start {
            server.upsert("blocks", buildJsonObject { put("blocker_id", me); put("blocked_id", UUID.randomUUID().toString()) })
        }
        waitFor("Blocked contact")
        click("Unblock")
        waitFor("No blocked contacts")
        waitUntil { row("blocks", "blocker_id", me) == null }
    }

    @Test
    fun pickaryTabCanBeHiddenAndItsLanguageChosen() {
        start()
        click("Show Pickary tab")
        click("English")
        assertFalse(PickaryTabVisibility(TestBackend.app).visible)
        assertEquals(LanguagePreference.ENGLISH, LanguageStore(TestBackend.app).preference)
    }

    @Test
    fun signOutLeavesTheAccount() {
        start()
        click("Sign out")
        waitUntil { !vm.isSignedIn.value }
    }

    @Test
    fun deleteAccountWaitsForTheWordThenRemovesTheUser() {
        val email = TestBackend.newEmail()
        start(email)
        click("Delete account")
        val confirm = rule.onNode(hasText("Delete account") and hasAnyAncestor(isDialog()))
        confirm.assertIsNotEnabled()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("DELETE")
        confirm.performClick()
        waitUntil { server.userId(email) == null && !vm.isSignedIn.value }
    }
}
