/*
 * Launches MainActivity from intents built the way the system delivers them: view links for
 * password resets and invites, notification extras, and a plain launch. Each test then checks what
 * RootScreen shows or what RootViewModel holds. Invites are written straight into the server's
 * invites table, and accepting, declining or dismissing them is checked back in the friendships
 * and invites rows. After each test the activity is closed and the social and chat repositories
 * are stopped.
 */
package app.gartevia.android.root

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.activity.ComponentDialog
import androidx.test.core.app.ActivityScenario
import app.gartevia.android.MainActivity
import app.gartevia.android.R
import app.gartevia.android.model.ChatTarget
import app.gartevia.android.model.pickary.PickaryTabVisibility
import app.gartevia.android.testing.TestBackend
import app.gartevia.android.ui.root.AppTab
import app.gartevia.android.ui.root.RootViewModel
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The intents and overlays that only MainActivity and RootScreen join: opened from an intent, as Android opens them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityLinksTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = TestBackend.server
    private val app = TestBackend.app

    private var activity: ActivityScenario<MainActivity>? = null

    @After fun stop() {
        activity?.close()
        activity = null
        app.container.socialRepository.stop(); app.container.chatRepository.stop()
    }

    private fun launch(intent: Intent) { activity = ActivityScenario.launch(intent) }

    /**
     * The explicit component sends the VIEW intent to MainActivity instead of resolving it from
     * the link.
     */
    private fun open(link: String) = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java))

    /**
     * Waits up to 20 s for any node showing the text of the given string resource.
     */
    private fun await(id: Int) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(app.getString(id)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun signUp() = runBlocking { TestBackend.signUp(app.container.authService) }.id

    /**
     * single fails unless exactly one row has the current inviteId, so openInvite must have run
     * first.
     */
    private fun invite(): Map<String, JsonElement> = server.rows("invites").single { it["id"]?.jsonPrimitive?.content == inviteId }
    private lateinit var inviter: String
    private lateinit var inviteId: String

    /** Opens the link of a new invite from another user, expiring in [expiresIn] seconds, and waits for its dialog. */
    private fun openInvite(expiresIn: Int = 3600) {
        inviter = server.createUser(TestBackend.newEmail(), TestBackend.PASSWORD)
        inviteId = UUID.randomUUID().toString()
        // Times are seconds since the epoch as a Double, so expiresIn is added in seconds. A
        // negative value gives an invite that has already expired.
        val now = System.currentTimeMillis() / 1000.0
        server.upsert("invites", buildJsonObject {
            put("id", inviteId); put("from_user_id", inviter); put("created_at", now); put("invite_expires_at", now + expiresIn)
        })
        // Any earlier activity is closed so that the link launches a new MainActivity.
        activity?.close()
        open("https://invites.example/i/$inviteId")
        // The invite dialog is recognised by its card-exchange title.
        await(R.string.settings_card_exchange_title)
    }

    @Test
    fun resetLinkOpensTheNewPasswordSheet() {
        val email = TestBackend.newEmail()
        server.createUser(email, TestBackend.PASSWORD)
        runBlocking { app.container.authService.sendPasswordReset(email) }
        // resetLink gives the link for the reset just sent to email, and it is opened as a VIEW
        // intent.
        open(server.resetLink(email)!!)
        await(R.string.auth_choose_new_password)
    }

    @Test
    fun inviteLinkAskedOnceSignedInAndAcceptedAddsTheContact() {
        val me = signUp()
        openInvite()
        rule.onNodeWithText(app.getString(R.string.common_accept)).performClick()
        rule.waitUntil(20_000) {
            // A friendship may hold the two ids in either column order. Both columns are collected
            // and must contain both ids.
            server.rows("friendships").any { row -> listOf("user_a", "user_b").map { row[it]?.jsonPrimitive?.content }.containsAll(listOf(me, inviter)) }
        }
        // An expired invite is refused, and the refusal shows in a snackbar over the tabs.
        openInvite(expiresIn = -60)
        rule.onNodeWithText(app.getString(R.string.common_accept)).performClick()
        await(R.string.settings_invite_accept_failed)
    }

    @Test
    fun inviteDeclinedIsMarkedAndADismissedOneLeftUnanswered() {
        signUp()
        openInvite()
        rule.onNodeWithText(app.getString(R.string.common_decline)).performClick()
        // Declining writes DECLINED to the status column of the invite row.
        rule.waitUntil(20_000) { invite()["status"]?.jsonPrimitive?.content == "DECLINED" }

        openInvite()
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        // Dismissing clears the view model's incomingInviteId.
        rule.waitUntil(20_000) { RootViewModel.getActive()!!.incomingInviteId == null }
        rule.onNodeWithText(app.getString(R.string.settings_card_exchange_title)).assertDoesNotExist()
        // The row holds only the four columns openInvite wrote, so dismissing wrote no status.
        assertEquals(setOf("id", "from_user_id", "created_at", "invite_expires_at"), invite().keys)
    }

    @Test
    fun pickaryHiddenWhileItsTabIsSelectedLandsOnCards() {
        signUp()
        launch(Intent(app, MainActivity::class.java))
        rule.onNodeWithText("Pickary").performClick()
        // The model taken here is the one polled after recreate.
        val model = RootViewModel.getActive()!!
        // The setting changes while Pickary is open; the activity comes back with it hidden.
        PickaryTabVisibility(app).update(false)
        activity!!.recreate()
        // waitForIdle inside the condition lets queued work run on every poll.
        rule.waitUntil(20_000) { rule.waitForIdle(); model.selectedTab == AppTab.CARDS }
        rule.onNodeWithText("Pickary").assertDoesNotExist()
    }

    @Test
    fun notificationTapOpensThatChatOnTheChatsTab() {
        runBlocking { TestBackend.signUp(app.container.authService) }
        val friend = server.createUser(TestBackend.newEmail(), TestBackend.PASSWORD)
        launch(Intent(app, MainActivity::class.java).putExtra("push_from", friend))
        rule.waitUntil(20_000) {
            // push_from alone opens a direct chat with that user and selects the Chats tab.
            RootViewModel.getActive()?.let { it.openChatTarget == ChatTarget.Direct(friend) && it.selectedTab == AppTab.CHATS } == true
        }
        // With both extras the group chat is the one opened.
        activity?.close()
        val group = UUID.randomUUID().toString()
        launch(Intent(app, MainActivity::class.java).putExtra("push_from", friend).putExtra("push_group", group))
        rule.waitUntil(20_000) { RootViewModel.getActive()?.openChatTarget == ChatTarget.Group(group) }
        // Back on the list, a rotation does not open the chat of the launch intent again.
        RootViewModel.getActive()!!.closeChat()
        // recreate acts as a rotation while the launch intent still carries the push extras.
        activity!!.recreate()
        rule.waitForIdle()
        assertNull(RootViewModel.getActive()!!.openChatTarget)
    }
}
