package app.gartevia.android.root

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.gartevia.android.MainActivity
import app.gartevia.android.R
import app.gartevia.android.model.ChatTarget
import app.gartevia.android.testing.TestBackend
import app.gartevia.android.ui.root.AppTab
import app.gartevia.android.ui.root.RootViewModel
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The intents and overlays that only MainActivity and RootScreen join: opened from an intent, as Android opens them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityLinksTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = TestBackend.server
    private val app = TestBackend.app

    private var activity: ActivityScenario<MainActivity>? = null

    @After fun stop() {
        activity?.close()
        app.container.socialRepository.stop(); app.container.chatRepository.stop()
    }

    private fun launch(intent: Intent) { activity = ActivityScenario.launch(intent) }

    private fun open(link: String) = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java))

    private fun await(id: Int) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(app.getString(id)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun resetLinkOpensTheNewPasswordSheet() {
        val email = TestBackend.newEmail()
        server.createUser(email, TestBackend.PASSWORD)
        runBlocking { app.container.authService.sendPasswordReset(email) }
        open(server.resetLink(email)!!)
        await(R.string.auth_choose_new_password)
    }

    @Test
    fun inviteLinkAskedOnceSignedInAndAcceptedAddsTheContact() {
        val me = runBlocking { TestBackend.signUp(app.container.authService) }.id
        val inviter = server.createUser(TestBackend.newEmail(), TestBackend.PASSWORD)
        val invite = UUID.randomUUID().toString()
        val now = System.currentTimeMillis() / 1000.0
        server.upsert("invites", buildJsonObject {
            put("id", invite); put("from_user_id", inviter); put("created_at", now); put("invite_expires_at", now + 3600)
        })
        open("https://invites.example/i/$invite")
        await(R.string.settings_card_exchange_title)
        rule.onNodeWithText(app.getString(R.string.common_accept)).performClick()
        rule.waitUntil(20_000) {
            server.rows("friendships").any { row -> listOf("user_a", "user_b").map { row[it]?.jsonPrimitive?.content }.containsAll(listOf(me, inviter)) }
        }
    }

    @Test
    fun notificationTapOpensThatChatOnTheChatsTab() {
        runBlocking { TestBackend.signUp(app.container.authService) }
        val friend = server.createUser(TestBackend.newEmail(), TestBackend.PASSWORD)
        launch(Intent(app, MainActivity::class.java).putExtra("push_from", friend))
        rule.waitUntil(20_000) {
            RootViewModel.getActive()?.let { it.openChatTarget == ChatTarget.Direct(friend) && it.selectedTab == AppTab.CHATS } == true
        }
    }
}
