/*
 * Exercises the Settings tab inside MainActivity with its real RootViewModel. start signs a new
 * user up, lets a test write rows on the server, launches the activity and opens Settings once the
 * profile has loaded. Each test clicks or types as a user would. It checks the result in server
 * tables, the chat repository, the device key store or stored preferences, or on a later launch
 * under another account. stop closes the activity and stops both repositories, and one test also
 * calls it midway to switch accounts.
 */
package app.gartevia.android.settings

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.gartevia.android.MainActivity
import app.gartevia.android.data.auth.SupabaseAuthService
import app.gartevia.android.data.crypto.LocationCrypto
import app.gartevia.android.data.crypto.RecoveryCode
import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.model.Friendship
import app.gartevia.android.model.pickary.LanguagePreference
import app.gartevia.android.model.pickary.LanguageStore
import app.gartevia.android.model.pickary.PickaryTabVisibility
import app.gartevia.android.testing.OtherPhone
import app.gartevia.android.testing.TestBackend
import app.gartevia.android.ui.root.RootViewModel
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
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The Settings tab as MainActivity shows it, with the real view model, signed in on the Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val server = TestBackend.server
    /**
     * A getter, so each access reads the container of the current test application.
     */
    private val container get() = TestBackend.app.container
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Set from onActivity whenever launch runs. Used for its cache dir and to read the activities
     * it started.
     */
    private lateinit var activity: MainActivity
    private lateinit var vm: RootViewModel
    private lateinit var me: String

    /** Signs a new user in, lets [setup] write their rows, then opens the Settings tab once their profile is in. */
    private fun start(email: String = TestBackend.newEmail(), setup: () -> Unit = {}) {
        // The user must exist before setup runs, because setup writes rows keyed by me.
        me = runBlocking { TestBackend.signUp(container.authService, email) }.id
        setup()
        launch()
        // Settings is opened only after the profile has loaded, so its fields show this user's
        // values.
        waitUntil { vm.currentProfile.value != null }
        rule.onNodeWithText("Settings").performClick()
    }

    private fun launch() {
        // launch can run again after stop, and then it replaces both activity and vm.
        scenario = ActivityScenario.launch<MainActivity>(Intent(TestBackend.app, MainActivity::class.java)).onActivity { activity = it }
        vm = RootViewModel.getActive()!!
    }

    @After fun stop() { scenario?.close(); scenario = null; container.socialRepository.stop(); container.chatRepository.stop() }

    /**
     * The first row of table whose key column holds id as text, or null if there is none.
     */
    private fun row(table: String, key: String, id: String) = server.rows(table).firstOrNull { it.text(key) == id }
    /**
     * Gives null both for a missing key and for a JSON null, since contentOrNull returns null for
     * JsonNull.
     */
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
                // The pair id comes from Friendship.makeId of both ids, and the row is approved so
                // that each user sees the other's card.
                put("pair_id", Friendship.makeId(me, friend)); put("user_a", me); put("user_b", friend)
                put("created_by", me); put("approved", true); put("created_at", System.currentTimeMillis() / 1000.0)
            })
        }
        // The first editable field takes the display name, as the profiles check below expects.
        // Replacement drops the text it held.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Mia Chen")
        rule.onNode(hasSetTextAction() and hasText("Job title")).performTextInput("Designer")
        rule.onNode(hasSetTextAction() and hasText("Company")).performTextInput("Studio")
        // Both edits must reach the profiles row before the photo is changed.
        waitUntil { row("profiles", "id", me)?.let { it.text("display_name") == "Mia Chen" && it.text("company") == "Studio" } == true }

        click("Change photo")
        val photo = File(activity.cacheDir, "me.png")
        // A 40 by 30 PNG is written to the cache, to be handed back as the picked image.
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The picker's result returns the file URI as RESULT_OK data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // A non-null avatar_b64 column shows the upload arrived.
        waitUntil { row("profiles", "id", me)?.text("avatar_b64") != null }

        // The friend signs in on this device and opens the app on their Cards tab.
        stop()
        runBlocking { container.authService.signIn(friendEmail, TestBackend.PASSWORD) }
        launch()
        // The friend's Cards tab shows the job title and company joined by a middle dot, and the
        // avatar described by the new name.
        waitFor("Designer · Studio")
        rule.onNodeWithContentDescription("Mia Chen").assertExists()
    }

    @Test
    fun sharingPolicyReachesTheServer() {
        start()
        click("Pause location sharing")
        // Each switch changes one column of the profile row. Each wait checks the stored text
        // value before the next click.
        waitUntil { row("profiles", "id", me)?.text("pause_sharing") == "true" }
        click("Share with approved friends")
        waitUntil { row("profiles", "id", me)?.text("allow_approved_friends") == "false" }
        click("Share through temporary invites")
        waitUntil { row("profiles", "id", me)?.text("allow_temporary_invites") == "false" }
        click("Location settings")
        // Location settings opens the app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun chatSettingsReachTheChatRepositoryAndServer() {
        start()
        click("Send read receipts")
        rule.onNodeWithContentDescription("Blue green").performScrollTo().performClick()
        click("Use nicknames in alerts")
        // The thread sends read receipts and draws bubbles by these values.
        assertFalse(container.chatRepository.sendReadReceipts)
        // blueGreen is the id stored for the swatch described as Blue green.
        assertEquals("blueGreen", container.chatRepository.chatAccentPaletteId)
        waitUntil { row("notification_preferences", "owner_id", me)?.text("prefer_nickname_alerts") == "true" }
    }

    @Test
    fun chatKeyBackupRestoresOnAFreshInstallAndRefusesAWrongCode() {
        start()
        // The identity key before any backup. The restore must give back these same bytes.
        val original = container.deviceKeyStore.identityPrivateKey()
        waitFor("No backup yet")
        click("Create chat backup")
        click("Copy")
        // The recovery code is read from the clipboard after Copy.
        val code = TestBackend.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        click("I've saved it")
        waitFor("Chat backup saved")

        // On a fresh install this device has a key of its own.
        container.deviceKeyStore.adoptRestoredKey(LocationCrypto.newIdentityPrivateKey())
        val field = rule.onNode(hasSetTextAction() and hasText("Recovery code"))
        // A newly formatted secret has the form of a code but did not create this backup, so
        // Restore must refuse it.
        field.performScrollTo().performTextInput(RecoveryCode.format(RecoveryCode.newSecret()))
        click("Restore")
        waitFor("Wrong recovery code.")
        // The same field is reused, and replacement clears the wrong code first.
        field.performTextReplacement(code)
        click("Restore")
        waitFor("Chats restored")
        // assertArrayEquals compares the key bytes, not the array references.
        assertArrayEquals(original, container.deviceKeyStore.identityPrivateKey())
    }

    @Test
    fun unblockingRemovesTheBlock() {
        start {
            // The blocked id is random, with no user created for it.
            server.upsert("blocks", buildJsonObject { put("blocker_id", me); put("blocked_id", UUID.randomUUID().toString()) })
        }
        waitFor("Blocked contact")
        click("Unblock")
        waitFor("No blocked contacts")
        // The screen and the server are checked separately; the block row is found by blocker_id.
        waitUntil { row("blocks", "blocker_id", me) == null }
    }

    @Test
    fun pickaryTabCanBeHiddenAndItsLanguageChosen() {
        start()
        click("Show Pickary tab")
        click("English")
        // Only the section's title is left: the tab is gone from the bar.
        rule.onAllNodesWithText("Pickary").assertCountEquals(1)
        // Both settings are read back from storage through new instances.
        assertFalse(PickaryTabVisibility(TestBackend.app).visible)
        assertEquals(LanguagePreference.ENGLISH, LanguageStore(TestBackend.app).preference)
    }

    @Test
    fun signOutLeavesTheAccount() {
        // Registering a push token during setup gives the user a device_tokens row to watch.
        start { runBlocking { container.pushService.onNewTokenReceived(null, "device-token") } }
        waitUntil { row("device_tokens", "user_id", me) != null }
        click("Sign out")
        // Sign-out must both end the session and remove the token row.
        waitUntil { !vm.isSignedIn.value && row("device_tokens", "user_id", me) == null }
    }

    @Test
    fun deleteAccountWaitsForTheWordThenRemovesTheUser() {
        val email = TestBackend.newEmail()
        start(email)
        click("Delete account")
        // The confirm button has the same label as the settings entry, so it is narrowed to nodes
        // inside the dialog.
        val confirm = rule.onNode(hasText("Delete account") and hasAnyAncestor(isDialog()))
        // The button stays disabled until DELETE is typed.
        confirm.assertIsNotEnabled()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("DELETE")
        confirm.performClick()
        waitUntil { server.userId(email) == null && !vm.isSignedIn.value }
        // The deleted account's cards don't stay for the next account on this device.
        assertEquals(emptyMap<String, Any>(), container.socialRepository.profiles.value)
    }

    @Test
    fun deleteAccountRefusedByTheServerShowsItsErrorAndStaysSignedIn() {
        val email = TestBackend.newEmail()
        start(email)
        // The account was already deleted from another phone.
        runBlocking { SupabaseAuthService(SupabaseClient(OtherPhone("other"))).run { signIn(email, TestBackend.PASSWORD); deleteAccount() } }
        click("Delete account")
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("DELETE")
        rule.onNode(hasText("Delete account") and hasAnyAncestor(isDialog())).performClick()
        // The server's 401 appears as text containing Request failed (401).
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Request failed (401)", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(vm.isSignedIn.value)
    }
}
