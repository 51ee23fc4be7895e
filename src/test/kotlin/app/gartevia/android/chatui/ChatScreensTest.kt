/*
 * Runs the chat UI inside MainActivity for the app's signed-in user, while one or more Phone
 * objects act as other users with their own running chat repositories. signIn creates the app's
 * account and approved friendships on the server, signs in through the active RootViewModel, and
 * waits until the app's key is published and the expected cards are listed. Tests drive the
 * screens by text and content description, then check the other phone's threads or the server's
 * rows. waitFor idles the main looper on each poll, so work posted there runs between checks.
 * stop() stops the app's repositories and every Phone's chat repository.
 */
package app.gartevia.android.chatui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import app.gartevia.android.MainActivity
import app.gartevia.android.data.auth.SupabaseAuthService
import app.gartevia.android.data.crypto.DeviceKeyStore
import app.gartevia.android.data.local.ChatCache
import app.gartevia.android.data.local.ChatImageCache
import app.gartevia.android.data.local.ChatPreferences
import app.gartevia.android.data.local.LocalCache
import app.gartevia.android.data.push.PushService
import app.gartevia.android.data.social.SupabaseChatRepository
import app.gartevia.android.data.social.SupabaseSocialRepository
import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.model.ChatTarget
import app.gartevia.android.model.Friendship
import app.gartevia.android.model.Message
import app.gartevia.android.model.MessageContent
import app.gartevia.android.stubs.device.VoiceMicrophone
import app.gartevia.android.testing.OtherPhone
import app.gartevia.android.testing.TestBackend
import app.gartevia.android.ui.root.RootViewModel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** The chats as MainActivity shows them, the signed-in user against another user's phone. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreensTest {
    private val app = TestBackend.app
    private val server = TestBackend.server
    /**
     * The rule launches MainActivity itself, so every test starts on the app's own screens.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Every Phone built during a test adds itself here, so that stop() can stop its chat
     * repository.
     */
    private val phones = mutableListOf<Phone>()

    @After fun stop() {
        app.container.socialRepository.stop()
        app.container.chatRepository.stop()
        phones.forEach { it.chat.stop() }
    }

    /** Another user's phone: prefs, files and device key of its own, its chat running. */
    private inner class Phone(private val name: String) : OtherPhone(name) {
        /**
         * Set in declaration order: sign-up and the chat repository need the client, and init
         * needs the id.
         */
        val client = SupabaseClient(this)
        val keys = DeviceKeyStore(this)
        val id = runBlocking { TestBackend.signUp(SupabaseAuthService(client)).id }
        val chat = SupabaseChatRepository(client, ChatCache(this), ChatImageCache(this), keys, PushService(this, client), ChatPreferences(this), this)

        init {
            phones += this
            // The social repository publishes this phone's key and is left running.
            SupabaseSocialRepository(client, LocalCache(this), keys, PushService(this, client)).start(id)
            waitFor { server.rows("device_keys").any { it.text("user_id") == id } }
            // A profiles row gives this phone a display name for the app's screens to show.
            server.upsert("profiles", buildJsonObject { put("id", id); put("display_name", name) })
            chat.start(id)
            // Foregrounded at once, so this phone receives messages in realtime.
            chat.onAppForeground()
        }

        fun thread(target: ChatTarget): List<Message> = chat.messagesByTarget.value[target.id].orEmpty()
        fun has(target: ChatTarget, content: MessageContent) = thread(target).any { it.content == content }
    }

    private lateinit var model: RootViewModel

    /** Signs the app in on its sign-in screen, as a friend of [friend]'s and of [others]. */
    private fun signIn(friend: Phone, vararg others: String): String {
        val email = TestBackend.newEmail()
        val me = server.createUser(email, TestBackend.PASSWORD)
        // Each friendship is approved from the start, with the app's user as user_a, so no
        // share-back step is needed.
        for (other in listOf(friend.id) + others) {
            server.upsert("friendships", buildJsonObject {
                put("pair_id", Friendship.makeId(me, other)); put("user_a", me); put("user_b", other); put("approved", true)
            })
        }
        // The view model MainActivity created. !! fails the test if none is active.
        model = RootViewModel.getActive()!!
        model.signIn(email, TestBackend.PASSWORD)
        // Sign-in counts as finished once the app's key is on the server and one card per friend
        // is listed.
        waitFor { server.rows("device_keys").any { it.text("user_id") == me } && model.cardEntries.value.size == 1 + others.size }
        return me
    }

    /** A user with a card and no phone in this test. */
    private fun contact(name: String): String = server.createUser(TestBackend.newEmail(), TestBackend.PASSWORD).also { id ->
        server.upsert("profiles", buildJsonObject { put("id", id); put("display_name", name) })
    }

    /**
     * Returns the JSON value with its quotes trimmed. A missing key gives the text null.
     */
    private fun kotlinx.serialization.json.JsonObject.text(key: String) = get(key).toString().trim('"')

    /** Waits for [condition], running what was posted to the main thread meanwhile. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun SemanticsNodeInteractionsProvider.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun send(text: String) {
        // onNode fails unless exactly one node accepts text, so the composer must be the only
        // editable field.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        // Send exists only once there is text, so the text is typed first.
        rule.onNodeWithContentDescription("Send").performClick()
    }

    /** A long press on the (first) message showing [text], then [action] in its sheet. */
    private fun actOn(text: String, action: String) {
        // Scrolls the message list until the text is laid out, so the long press lands on a node
        // that is on screen.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onAllNodesWithText(text).onFirst().performTouchInput { longClick() }
        rule.onNodeWithText(action).performClick()
    }

    @Test
    fun textsRepliesEditsReactionsDeletesAndAReportBetweenTwoUsers() {
        val bea = Phone("Bea")
        val me = signIn(bea)
        val toMe = ChatTarget.Direct(me)
        bea.chat.sendText(toMe, "Hi from Bea")

        // The Chats tab counts the unread chat, its list shows it, and a tap opens the thread.
        waitFor { model.unreadChatCount.value == 1 }
        // The badge's 1 sits inside the merged tab node, so the unmerged tree is searched.
        rule.onNodeWithText("1", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("Chats").performClick()
        waitFor { rule.shows("Hi from Bea") }
        rule.onNodeWithText("Hi from Bea").performClick()
        // A date separator labels today's messages.
        rule.onNodeWithText("Today").assertExists()

        // An empty message offers no send.
        rule.onNodeWithContentDescription("Send").assertDoesNotExist()
        send("Hello Bea")
        // Bea's unread count of one shows the message reached her unread.
        waitFor { bea.has(toMe, MessageContent.Text("Hello Bea")) && bea.chat.unreadCount.value == 1 }

        // With return-to-send on, Enter sends.
        model.toggleReturnToSend(true)
        rule.onNode(hasSetTextAction()).performTextInput("By Enter")
        rule.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        waitFor { bea.has(toMe, MessageContent.Text("By Enter")) }

        actOn("Hi from Bea", "Reply")
        rule.onNodeWithText("Replying to Bea").assertExists()
        send("A reply")
        waitFor { bea.thread(toMe).any { it.content == MessageContent.Text("A reply") && it.replyTo?.preview == "Hi from Bea" } }
        // The reply's id is kept so the server row can be checked after Unsend.
        val reply = bea.thread(toMe).first { it.content == MessageContent.Text("A reply") }.id

        actOn("Hello Bea", "Edit")
        rule.onNode(hasSetTextAction()).performTextReplacement("Hello again")
        // While an edit is open, Send saves the edit instead of sending a new message.
        rule.onNodeWithContentDescription("Send").performClick()
        waitFor { bea.thread(toMe).any { it.content == MessageContent.Text("Hello again") && it.editedAt != null } }

        actOn("Hi from Bea", "👍")
        waitFor { server.rows("message_reactions").any { it.text("user_id") == me } }
        // A tap on my reaction takes it back.
        rule.onNodeWithText("👍").performClick()
        waitFor { server.rows("message_reactions").none { it.text("user_id") == me } }

        actOn("A reply", "Unsend")
        // Unsend removes both the bubble and the server row.
        waitFor { !rule.shows("A reply") && server.rows("messages").none { it.text("id") == reply } }

        actOn("By Enter", "Delete for me")
        waitFor { !rule.shows("By Enter") }
        // Delete for me hides the message here only, and Bea still has it.
        assertTrue(bea.has(toMe, MessageContent.Text("By Enter")))

        // Reporting her message blocks her and closes the chat.
        actOn("Hi from Bea", "Report and block")
        // The sheet's action opens a confirmation whose button has the same label.
        rule.onNodeWithText("Report and block").performClick()
        waitFor { model.openChatTarget == null && server.rows("reports").any { it.text("reporter_id") == me && it.text("reported_user_id") == bea.id } }
        // Blocked, she can no longer write to me.
        var refused = false
        // The trailing lambda sets refused, and the test waits for it to be called.
        bea.chat.sendText(toMe, "Why did you block me") { refused = true }
        waitFor { refused }
        // Nothing from Bea counts as unread after the block.
        assertEquals(0, model.unreadChatCount.value)
    }

    @Test
    fun fromACardThenAGroupWithStickerPhotosAndForwardThenLeft() {
        val bea = Phone("Bea")
        val cal = contact("Cal")
        val me = signIn(bea, cal)
        // Her card's Message opens the chat with her.
        rule.onNodeWithText("Bea").performClick()
        rule.onNodeWithText("Message").performClick()
        waitFor { rule.shows("No messages yet") }
        send("Hi")
        waitFor { bea.thread(ChatTarget.Direct(me)).isNotEmpty() }
        rule.onNodeWithContentDescription("Back").performClick()

        rule.onNodeWithContentDescription("New chat or group").performClick()
        rule.onNodeWithText("New group").performClick()
        rule.onNodeWithText("Group name").performTextInput("Trip")
        // onLast picks the entry in the member picker rather than an earlier Bea on screen.
        rule.onAllNodesWithText("Bea").onLast().performClick()
        rule.onNodeWithText("Create").performClick()
        waitFor { rule.shows("No messages yet") }
        // The new group becomes the open chat, and its id is read from the model.
        val group = model.openChatTarget as ChatTarget.Group
        // Bea opens the group so that her repository loads its messages.
        bea.chat.openThread(group)

        rule.onNodeWithContentDescription("Sticker").performClick()
        rule.onNodeWithText("🎉").performClick()
        waitFor { bea.has(group, MessageContent.Sticker("🎉")) }

        // A photo from the gallery, then one from the camera.
        val photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val uri = Uri.parse("content://media/picked/1")
        // A PNG stream registered for the content URI is what the app reads when the gallery
        // answers with that URI.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()))
        rule.onNodeWithContentDescription("Gallery").performClick()
        answer(Intent().setData(uri))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithContentDescription("Camera").performClick()
        // The camera answers with a bitmap under the data extra.
        answer(Intent().putExtra("data", photo))
        // Both photos are 64 pixels wide, so Bea must end up with two image messages of that
        // width.
        waitFor { bea.thread(group).count { (it.content as? MessageContent.Image)?.ref?.width == 64 } == 2 }

        // Full screen, then saved to the photos.
        waitFor { rule.onAllNodesWithContentDescription("Photo").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithContentDescription("Photo").onFirst().performClick()
        val saved = ByteArrayOutputStream()
        // A stream registered at the first item URI under the external images collection captures
        // whatever the save writes there.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        rule.onNodeWithContentDescription("Save").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Saved to Photos" }
        assertTrue(saved.size() > 0)
        rule.onNodeWithContentDescription("Close").performClick()

        // Forward then offers its targets, and Bea's direct chat is picked.
        actOn("🎉", "Forward")
        rule.onAllNodesWithText("Bea").onLast().performClick()
        waitFor { bea.has(ChatTarget.Direct(me), MessageContent.Sticker("🎉")) }

        // As its admin I add Cal from my cards, remove him, then leave.
        val members = { server.rows("chat_group_members").filter { it.text("group_id") == group.groupId }.map { it.text("user_id") } }
        rule.onNodeWithContentDescription("Group info").performClick()
        waitFor { rule.shows("Admin") }
        rule.onNodeWithText("Add members").performClick()
        rule.onNodeWithText("Cal").performClick()
        rule.onNodeWithText("Add").performClick()
        waitFor { cal in members() }
        // The last Remove is taken to be Cal's, the member just added.
        rule.onAllNodesWithText("Remove").onLast().performClick()
        waitFor { cal !in members() }
        rule.onNodeWithText("Leave group").performClick()
        // The second Leave group is the confirmation dialog's button.
        rule.onAllNodesWithText("Leave group").onLast().performClick()
        waitFor { model.openChatTarget == null && me !in members() }
    }

    /** The activity that was started for a result answers with [data]. */
    private fun answer(data: Intent) {
        // Answers the next activity started for a result, and fails if none was started.
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    /**
     * VoiceMicrophone shadows recording for this test only.
     */
    @Test
    @Config(shadows = [VoiceMicrophone::class])
    fun voiceMessagesPlayedExpiredAndRecorded() {
        val bea = Phone("Bea")
        val me = signIn(bea)
        val toMe = ChatTarget.Direct(me)
        val waveform = ByteArray(48) { (it * 5).toByte() }
        runBlocking {
            // Two clips of 2000 and 1000 ms with the same waveform. The second one's object is
            // deleted below.
            bea.chat.sendVoice(toMe, ByteArray(12_000), 2_000, waveform)
            bea.chat.sendVoice(toMe, ByteArray(6_000), 1_000, waveform)
        }
        // The second one is gone from storage: it has expired.
        val expired = (bea.thread(toMe).last().content as MessageContent.Voice).ref.path
        // The object is deleted directly over the storage REST path, authorised as Bea.
        OkHttpClient().newCall(
            Request.Builder().url("${server.url}/storage/v1/object/chat-media/$expired").delete()
                .header("apikey", "anon").header("Authorization", "Bearer ${bea.client.session!!.accessToken}").build(),
        ).execute().close()

        rule.onNodeWithText("Chats").performClick()
        waitFor { rule.shows("Bea") }
        rule.onNodeWithText("Bea").performClick()
        // From here on, MediaPlayer reports a 2000 ms duration for any source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        rule.onAllNodesWithContentDescription("Play").onFirst().performClick()
        // While playing, the Play control turns into Pause.
        waitFor { rule.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Pause").performClick()
        // The last Play belongs to the deleted clip. Its download fails, and the message shows as
        // expired.
        rule.onAllNodesWithContentDescription("Play").onLast().performClick()
        waitFor { rule.shows("Voice message expired") }

        // Without the microphone permission a press asks for it; a refusal says where to allow it.
        val mic = rule.onNodeWithContentDescription("Hold to record a voice message")
        // Without the permission, a tap starts a permission request, and the denial is then
        // delivered to the activity by hand.
        mic.performTouchInput { down(center); up() }
        val request = shadowOf(rule.activity).lastRequestedPermission
        @Suppress("DEPRECATION") rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor { rule.shows("Microphone access needed") }
        rule.onNodeWithText("Cancel").performClick()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

        /** Holds the microphone [ms] long, sliding left by [slide] pixels before letting go. */
        fun hold(ms: Long, slide: Float = 0f) {
            // The compose clock is paused so that only the system clock decides how long the press
            // lasts. 100 ms of frame time lets the UI register the hold, and auto-advance is
            // restored afterwards.
            rule.mainClock.autoAdvance = false
            mic.performTouchInput { down(center) }
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
            rule.mainClock.advanceTimeBy(100)
            mic.performTouchInput { if (slide > 0f) moveBy(Offset(-slide, 0f)); up() }
            rule.mainClock.autoAdvance = true
        }
        // A 500 ms hold is treated as a tap, and a hint toast appears instead of a recording.
        hold(500)
        waitFor { ShadowToast.getTextOfLatestToast() == "Hold to record a voice message" }
        val voices = { bea.thread(toMe).filter { !it.isMine }.mapNotNull { (it.content as? MessageContent.Voice)?.ref?.durationMs } }
        // Sliding 150 pixels left before letting go discards this recording, so only the plain
        // 3000 ms hold reaches Bea.
        hold(3_000, slide = 150f)
        hold(3_000)
        // Its length is read when the recorder stops, so the clock jumps on only once it has gone.
        waitFor { voices().size == 1 }
        // Held to the five-minute cap, the recording goes by itself.
        hold(6 * 60_000)
        waitFor { voices().size == 2 }
        // The kept clip lasts between 3 and 4 seconds. The message lists every duration if the
        // check fails.
        assertTrue(voices().toString(), voices().min() in 3_000L..4_000L)
        // The capped clip is exactly 300000 ms, five minutes, even though the clock moved six.
        assertEquals(300_000L, voices().max())
    }
}
