/*
 * Exercises card exchange and contact management as one signed-in user, while the other party is
 * simulated by writing profiles, invites and friendships rows straight into the server. start()
 * signs up a fresh user, builds a RootViewModel and composes the Invites screen or the Cards tab
 * depending on showingInvitesScreen, then waits for the first profile refresh. The first test
 * instead signs up and launches MainActivity, so it runs on the app's own view model. Results are
 * read back from server rows through small JSON helpers, and every wait polls for up to 20
 * seconds. stop() closes any activity and stops both repositories.
 */
package app.gartevia.android.cards

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.gartevia.android.GarteViaApp
import app.gartevia.android.MainActivity
import app.gartevia.android.deeplink.InviteLink
import app.gartevia.android.model.Friendship
import app.gartevia.android.testing.TestBackend
import app.gartevia.android.ui.cards.CardsScreen
import app.gartevia.android.ui.invites.InvitesScreen
import app.gartevia.android.ui.invites.QrCode
import app.gartevia.android.ui.root.RootViewModel
import app.gartevia.android.ui.root.RootViewModelFactory
import app.gartevia.android.ui.theme.GarteViaTheme
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The Cards tab and the Invites screen with the real view model, signed in on the Supabase
 * stand-in: the first job through MainActivity, the others composed alone. The other user of each
 * exchange writes its rows to the server as its own app would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CardsAndInvitesTest {
    /**
     * Applied only through the chain below, like the other screen tests.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val chain: RuleChain = TestBackend.withComponentActivity(rule)

    private val server = TestBackend.server
    /**
     * A getter, so the container is fetched from the application on every read instead of being
     * captured when the test is constructed.
     */
    private val container get() = ApplicationProvider.getApplicationContext<GarteViaApp>().container
    /**
     * vm is set by start() and me by start() or by the MainActivity test. A test that skips
     * start() must not read vm.
     */
    private lateinit var vm: RootViewModel
    private lateinit var me: String

    /** Signs a new user in and shows the Cards tab, or the Invites screen while it is open. */
    private fun start() {
        // Signs up through the container's own auth service, so the app's session belongs to this
        // new user.
        me = runBlocking { TestBackend.signUp(container.authService) }.id
        vm = RootViewModelFactory(container).create(RootViewModel::class.java, CreationExtras.Empty)
        rule.setContent {
            // The close callback is what makes showingInvitesScreen false and brings the Cards tab
            // back.
            GarteViaTheme { if (vm.showingInvitesScreen) InvitesScreen(vm) { vm.closeInvitesScreen() } else CardsScreen(vm) }
        }
        // The first refresh has landed: it would otherwise replace the invites the screen makes.
        waitUntil { rule.waitForIdle(); vm.currentProfile.value != null }
    }

    private var activity: ActivityScenario<MainActivity>? = null

    @After fun stop() { activity?.close(); container.socialRepository.stop(); container.chatRepository.stop() }

    /** Another user and their card. */
    private fun other(name: String): String {
        // Only an account and a profiles row are needed. This user never signs in, so their card
        // exists only as that row.
        val id = server.createUser(TestBackend.newEmail(), TestBackend.PASSWORD)
        server.upsert("profiles", buildJsonObject {
            // The phone, website and handle written here are what the detail screen later shows.
            // The share-back test checks the phone and the handle.
            put("id", id); put("display_name", name); put("phone", "+1 555 0100"); put("website", "$name.example"); put("wechat", "wx_$name")
        })
        return id
    }

    /**
     * Creates an invite row owned by [userId] and returns its random id, which InviteLink.url
     * turns into a link.
     */
    private fun inviteFrom(userId: String): String = UUID.randomUUID().toString().also { id ->
        val now = System.currentTimeMillis() / 1000.0
        server.upsert("invites", buildJsonObject {
            // Timestamps are seconds as a Double. The invite expires 3600 seconds after creation,
            // so it stays valid for the whole test.
            put("id", id); put("from_user_id", userId); put("created_at", now); put("invite_expires_at", now + 3600)
        })
    }

    /** The friendship that [inviter]'s invite made when [scanner] accepted it. */
    private fun befriend(inviter: String, scanner: String, approved: Boolean) = server.upsert("friendships", buildJsonObject {
        // The key is built with Friendship.makeId over both ids, so the row's key follows the
        // model's own rule.
        put("pair_id", Friendship.makeId(inviter, scanner))
        put("user_a", inviter); put("user_b", scanner); put("created_at", System.currentTimeMillis() / 1000.0)
        // With approved false the row is a pending request on the inviter's side, which the tests
        // answer with Share back or Decline. With approved true it is a full contact.
        put("created_by", inviter); put("approved", approved)
    })

    /**
     * Matches either column, since a user may be stored as user_a or as user_b.
     */
    private fun friendshipsOf(userId: String) = server.rows("friendships").filter { it.text("user_a") == userId || it.text("user_b") == userId }
    /**
     * content gives the value without JSON quotes. Booleans come back as "true" or "false", which
     * is what the share-back check compares.
     */
    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content

    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(20_000, condition)

    @Test
    fun pastedInviteLinkIsAcceptedAndTheirCardWaitsForShareBack() {
        val ann = other("Ann")
        val invite = inviteFrom(ann)
        // Signed up before launch, so MainActivity opens straight on the empty Cards tab instead
        // of the sign-in gate.
        me = runBlocking { TestBackend.signUp(container.authService) }.id
        activity = ActivityScenario.launch(Intent(TestBackend.app, MainActivity::class.java))
        waitFor("No cards yet. Exchange cards to add your first contact.")
        rule.onNodeWithText("Exchange cards").performClick()
        // Matched by editability together with its label, so plain text that reads the same cannot
        // match.
        val field = rule.onNode(hasSetTextAction() and hasText("Paste an invite link"))

        // A link that is not an invite link is refused and stays in the field.
        field.performTextInput("https://example.com/hello")
        // waitForIdle lets the refusal finish. The link must then still be in the field, and no
        // friendship row may have been written.
        rule.onNodeWithText("Accept").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("https://example.com/hello").assertExists()
        assertTrue(friendshipsOf(me).isEmpty())

        field.performTextReplacement(InviteLink.url(invite))
        rule.onNodeWithText("Accept").performScrollTo().performClick()
        waitUntil { friendshipsOf(me).isNotEmpty() }
        // Ann's invite created the friendship, so created_by is her id even though this user
        // accepted it.
        assertEquals(ann, friendshipsOf(me).single().text("created_by"))
        // Closing returns to the Cards tab, where Ann's card waits until she shares back.
        rule.onNodeWithContentDescription("Close").performClick()
        waitFor("Ann")
        waitFor("Waiting for them to share back")
    }

    @Test
    fun inviteQrPickedFromPhotosIsAccepted() {
        val ann = other("Ann")
        val invite = inviteFrom(ann)
        start()
        rule.onNodeWithText("Exchange cards").performClick()
        rule.onNodeWithText("Scan a card").performScrollTo().performClick()
        rule.onNodeWithText("Choose from photos").performClick()
        // The QR code for the invite link is written as a PNG into the activity's cache, and the
        // picker result below points at that file.
        val photo = File(rule.activity.cacheDir, "qr.png")
        photo.outputStream().use { QrCode.bitmap(InviteLink.url(invite)).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = shadowOf(rule.activity)
        // Other activities may be started first. The sequence drains the started-for-result queue
        // until the content-picker request appears, and it throws if the queue runs out first.
        val pick = generateSequence { activity.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        // Answering that request with the file's URI takes the place of the user picking the
        // photo.
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor("Add this card and share yours back?")
        // Limited to the dialog, because the Invites screen has an Accept button of its own.
        rule.onNode(hasText("Accept") and hasAnyAncestor(isDialog())).performClick()
        waitUntil { friendshipsOf(me).isNotEmpty() }
        assertEquals(ann, friendshipsOf(me).single().text("created_by"))
    }

    @Test
    fun sharingBackShowsTheirCardAndNicknameAndGroupStick() {
        start()
        val bob = other("Bob")
        // This user is the inviter and Bob the scanner, so the pending request shows on this
        // user's side.
        befriend(me, bob, approved = false)
        waitFor("Scanned your card")
        rule.onNodeWithText("Share back").performClick()
        // Share back must flip approved on the server row.
        waitUntil { friendshipsOf(me).single().text("approved") == "true" }
        waitFor("Tap for details")
        rule.onNodeWithText("Bob").performClick()

        rule.onNodeWithText("WeChat: wx_Bob").performScrollTo().assertExists()
        rule.onNodeWithText("+1 555 0100").performScrollTo().performClick()
        // Tapping the number starts a dial intent rather than placing a call.
        assertEquals(Intent.ACTION_DIAL, shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNode(hasSetTextAction() and hasText("Nickname")).performTextInput("Bobby")
        rule.onNode(hasSetTextAction() and hasText("New group")).performScrollTo().performTextInput("Work")
        rule.onNodeWithText("Create").performScrollTo().performClick()
        waitFor("Work")
        // Ticks the last toggle, which the test takes to be the new Work group's. Both server
        // writes are then awaited, so the group membership and the nickname are shown to be saved
        // and not only displayed.
        rule.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        waitUntil { server.rows("card_group_members").any { it.text("friend_id") == bob } }
        waitUntil { server.rows("contact_nicknames").any { it.text("owner_id") == me && it.text("nickname") == "Bobby" } }
    }

    /**
     * The qualifier gives a 1000dp-tall screen, so more of the list fits at once.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    fun declineDeleteBlockAndReportRemoveTheContact() {
        start()
        // Cat, Dan and Eve each invited this user and are approved. Fay is this user's own pending
        // request.
        val (cat, dan, eve, fay) = listOf("Cat", "Dan", "Eve", "Fay").map(::other)
        listOf(cat, dan, eve).forEach { befriend(it, me, approved = true) }
        befriend(me, fay, approved = false)
        // Eve is awaited as the last approved card to be written.
        waitFor("Eve")

        // Decline answers Fay's pending request.
        rule.onNodeWithText("Decline").performClick()
        // Search narrows the list by name.
        rule.onNode(hasSetTextAction() and hasText("Search cards")).performTextInput("zz")
        waitFor("No cards match your search.")
        // The search field is the only editable node here, so it needs no label. Clearing it
        // brings the full list back.
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        // Opens [name]'s menu through the button inside that card, picks [menuItem], confirms with
        // [button] in the dialog, then waits until the name appears nowhere.
        fun confirm(name: String, menuItem: String, button: String) {
            rule.onNode(hasContentDescription("Open card") and hasAnyAncestor(hasText(name))).performClick()
            rule.onNodeWithText(menuItem).performClick()
            rule.onNode(hasText(button) and hasAnyAncestor(isDialog())).performClick()
            waitUntil { rule.onAllNodesWithText(name).fetchSemanticsNodes().isEmpty() }
        }
        confirm("Cat", "Delete card", "Delete")
        confirm("Dan", "Block contact", "Block")
        confirm("Eve", "Report and block", "Report and block")
        // The decline and the three removals leave no friendship rows for this user.
        waitUntil { friendshipsOf(me).isEmpty() }
        // Delete writes no block, so only Dan and Eve are blocked, and only Eve is reported.
        assertEquals(setOf(dan, eve), server.rows("blocks").filter { it.text("blocker_id") == me }.map { it.text("blocked_id") }.toSet())
        assertEquals(listOf(eve), server.rows("reports").filter { it.text("reporter_id") == me }.map { it.text("reported_user_id") })
    }

    @Test
    fun chosenLinkDurationReachesTheServer() {
        start()
        rule.onNodeWithText("Exchange cards").performClick()
        // One day is what a fresh Invites screen shows as the link's duration.
        waitFor("Link expires: In 1 day")
        rule.onNodeWithText("Link expires: In 1 day").performScrollTo().performClick()
        rule.onNodeWithText("In 1 hour").performClick()
        // Computed just after the choice, so the invite's expiry should land within a minute of
        // it. For example, if the app creates the invite at t and this line runs at t+2, the
        // difference is 2 seconds, well under 60.
        val inAnHour = System.currentTimeMillis() / 1000.0 + 3600
        waitUntil {
            server.rows("invites").any { it.text("from_user_id") == me && Math.abs(it.text("invite_expires_at")!!.toDouble() - inAnHour) < 60 }
        }
    }
}
