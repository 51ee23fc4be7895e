/*
 * Checks the chat repository without any UI by running several independent users in one process.
 * Each user has its own OtherPhone context, client, caches and device key. A User signs up, starts
 * a social repository just long enough for its key to appear in device_keys, then starts its chat
 * repository. Tests send through one user's repository and poll the other's state flows or the
 * server's rows, so a message is checked both as it arrives readable and as it is stored. await
 * polls every 50 ms for up to 15 seconds.
 */
package app.gartevia.android.chat

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import app.gartevia.android.MainActivity
import app.gartevia.android.data.auth.SupabaseAuthService
import app.gartevia.android.data.crypto.DeviceKeyStore
import app.gartevia.android.data.crypto.fromBase64
import app.gartevia.android.data.crypto.toBase64
import app.gartevia.android.data.local.ChatCache
import app.gartevia.android.data.local.ChatImageCache
import app.gartevia.android.data.local.ChatPreferences
import app.gartevia.android.data.local.LocalCache
import app.gartevia.android.data.push.PushMessagingService
import app.gartevia.android.data.push.PushService
import app.gartevia.android.data.social.SupabaseChatRepository
import app.gartevia.android.data.social.SupabaseSocialRepository
import app.gartevia.android.data.social.VoiceFileResult
import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.model.ChatTarget
import app.gartevia.android.model.Message
import app.gartevia.android.model.MessageContent
import app.gartevia.android.model.ReplyRef
import app.gartevia.android.model.VoiceRef
import app.gartevia.android.testing.OtherPhone
import app.gartevia.android.testing.TestBackend
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = TestBackend.server

    /**
     * Inner, so it can reach server and await. The properties are set in order: sign-up needs the
     * client, the chat repository needs the keys, and init needs the id.
     */
    private inner class User(name: String) {
        val phone = OtherPhone(name)
        val client = SupabaseClient(phone)
        /**
         * Each phone has its own key pair. Senders wrap a message's key for each recipient's
         * public key, as the wrapped_keys checks below show.
         */
        val keys = DeviceKeyStore(phone)
        val id = runBlocking { TestBackend.signUp(SupabaseAuthService(client)).id }
        val chat = SupabaseChatRepository(
            client, ChatCache(phone), ChatImageCache(phone), keys, PushService(phone, client), ChatPreferences(phone), phone,
        )

        init {
            // The social repository publishes this phone's key, as the app does after sign-in.
            val social = SupabaseSocialRepository(client, LocalCache(phone), keys, PushService(phone, client))
            social.start(id)
            // Construction blocks until this user's key row exists, so later sends to this user
            // find a published key.
            await { server.rows("device_keys").any { it["user_id"].text() == id } }
            // Only the key publication is wanted from the social repository, so it is stopped as
            // soon as the row appears.
            social.stop()
            chat.start(id)
        }

        /**
         * messagesByTarget maps a target's id to its thread. A target with no entry gives an empty
         * list.
         */
        fun thread(target: ChatTarget): List<Message> = chat.messagesByTarget.value[target.id].orEmpty()
        /**
         * Non-text messages map to null, so each entry still lines up with its position in the
         * thread.
         */
        fun texts(target: ChatTarget) = thread(target).map { (it.content as? MessageContent.Text)?.body }
    }

    /**
     * JSON string elements print with their quotes. Trimming them lets ids compare with plain
     * strings, and a null prints as the text null.
     */
    private fun Any?.text() = toString().trim('"')

    /**
     * Waits for values and for conditions alike: a null or the Boolean false keeps polling, and
     * anything else, including true, is returned. For example, a.thread(b).firstOrNull() returns
     * the first message once it exists.
     */
    private fun <T : Any> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            what()?.takeUnless { it == false }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun row(id: String) = await { server.rows("messages").firstOrNull { it["id"].text() == id } }

    @Test
    fun directMessagesTravelSealedAndArriveInRealtime() {
        val a = User("a")
        val b = User("b")
        val toB = ChatTarget.Direct(b.id)
        val toA = ChatTarget.Direct(a.id)
        // Foregrounding opens the realtime connections. Both are awaited before sending, so
        // delivery goes through realtime rather than a later fetch.
        a.chat.onAppForeground()
        b.chat.onAppForeground()
        await { a.chat.isRealtimeConnected.value && b.chat.isRealtimeConnected.value }

        a.chat.sendText(toB, "hello")
        val sent = await { b.thread(toA).firstOrNull() }
        assertEquals(MessageContent.Text("hello"), sent.content)
        val row = row(sent.id)
        // The stored ciphertext, decoded from base64, must not contain the plain text.
        assertFalse(String(row["ciphertext"].text().fromBase64()).contains("hello"))
        // wrapped_keys is keyed by the recipients' base64 public keys, and b's key must be among
        // them.
        assertTrue(row["wrapped_keys"]!!.jsonObject.containsKey(b.keys.publicKeyData().toBase64()))
        await { b.chat.unreadCount.value == 1 }

        // Opening the chat reads it, and the sender sees the read mark.
        b.chat.openThread(toA)
        // openThread clears the unread count at once, so this needs no wait.
        assertEquals(0, b.chat.unreadCount.value)
        // a's copy gains a readAt once b's read reaches it, and await returns it as soon as it is
        // non-null.
        await { a.thread(toB).single().readAt }

        // The ReplyRef names the original message, its sender and the preview text.
        b.chat.sendText(toA, "hi", ReplyRef(sent.id, a.id, "hello"))
        // !isMine picks b's reply out of a's thread.
        assertEquals(sent.id, await { a.thread(toB).firstOrNull { !it.isMine } }.replyTo?.messageId)
        a.chat.editMessage(sent.id, toB, "hello again")
        await { b.thread(toA).first { it.id == sent.id }.editedAt }
        assertEquals("hello again", b.texts(toA).first())

        b.chat.react(sent.id, toA, "👍")
        await { server.rows("message_reactions").isNotEmpty() }
        a.chat.openThread(toB)
        // The reaction is awaited on the server first. a then opens the thread and waits until its
        // copy holds exactly one thumbs-up from b.
        await { a.thread(toB).first { it.id == sent.id }.reactions.singleOrNull { it.userId == b.id && it.emoji == "👍" } }

        a.chat.unsend(sent.id, toB)
        await { server.rows("messages").none { it["id"].text() == sent.id } }
        // Once the row is gone, a push nudge makes b refetch the thread, which drops the unsent
        // message.
        b.chat.onChatPush(toA)
        await { b.thread(toA).none { it.id == sent.id } }

        // Deleted for me: only what comes after shows again.
        b.chat.deleteThreadForMe(toA)
        // Deleting for me removes the conversation from the list at once.
        assertTrue(b.chat.conversations.value.none { it.target == toA })
        a.chat.sendText(toB, "again")
        await { b.texts(toA) == listOf("again") }
        // The sender's side is untouched: it keeps the reply and the new message.
        assertEquals(listOf("hi", "again"), a.texts(toB))

        // With read receipts off, what this phone has read stays read after a refresh.
        b.chat.sendReadReceipts = false
        b.chat.closeThread()
        a.chat.sendText(toB, "one")
        await { b.chat.unreadCount.value == 1 }
        b.chat.openThread(toA)
        b.chat.closeThread()
        // Backgrounding closes realtime, so "two" reaches b only through onChatPush, which is
        // repeated inside the await until the preview shows it.
        b.chat.onAppBackground()
        await { !b.chat.isRealtimeConnected.value }
        a.chat.sendText(toB, "two")
        val conversation = await { b.chat.onChatPush(toA); b.chat.conversations.value.firstOrNull { it.target == toA && it.lastMessagePreview == "two" } }
        // Only "two" counts as unread, because the read of "one" made with receipts off survived
        // the refetch.
        assertEquals(1, conversation.unreadCount)
    }

    @Test
    fun groupMembersReadItsMessagesAndARemovedMemberNoLonger() {
        val a = User("a")
        val b = User("b")
        val c = User("c")
        // createGroup returns the new group's id or null, and !! fails the test on null.
        val group = ChatTarget.Group(runBlocking { a.chat.createGroup("Trip", listOf(b.id, c.id)) }!!)
        a.chat.sendText(group, "to all")
        for (member in listOf(b, c)) {
            // Each member opens the group so that its messages are fetched.
            member.chat.openThread(group)
            await { member.texts(group).singleOrNull { it == "to all" } }
        }
        await { b.chat.groups.value.singleOrNull()?.name == "Trip" }

        a.chat.removeGroupMember(group.groupId, c.id)
        await { server.rows("chat_group_members").none { it["user_id"].text() == c.id } }
        a.chat.sendText(group, "without c")
        val id = await { a.thread(group).lastOrNull()?.takeIf { it.content == MessageContent.Text("without c") }?.id }
        // After the removal, a new message is wrapped only for the remaining members, so c's key
        // is absent from it.
        assertFalse(row(id)["wrapped_keys"]!!.jsonObject.containsKey(c.keys.publicKeyData().toBase64()))
        b.chat.onChatPush(group)
        await { b.texts(group).lastOrNull() == "without c" }
        c.chat.onChatPush(group)
        // The push makes c find that it is no longer a member, and the group and its messages are
        // dropped from its state.
        await { c.chat.groups.value.isEmpty() && group.id !in c.chat.messagesByTarget.value }
        assertTrue(c.chat.conversations.value.none { it.target == group })
    }

    @Test
    fun photosAndVoiceGoSealedToStorageAndComeBack() {
        val a = User("a")
        val b = User("b")
        val toA = ChatTarget.Direct(a.id)
        // Patterned rather than uniform bytes, so the round trip can be compared byte for byte.
        val photo = ByteArray(5000) { (it % 251).toByte() }
        val audio = ByteArray(3000) { (it % 13).toByte() }
        runBlocking {
            a.chat.sendImage(ChatTarget.Direct(b.id), photo)
            // A 1500 ms clip with an all-zero waveform of the required size.
            a.chat.sendVoice(ChatTarget.Direct(b.id), audio, 1500, ByteArray(VoiceRef.WAVEFORM_SIZE))
        }
        b.chat.openThread(toA)
        // takeIf keeps waiting until both messages have arrived.
        val parts = await { b.thread(toA).map { it.content }.takeIf { it.size == 2 } }
        val image = parts.filterIsInstance<MessageContent.Image>().single().ref
        val voice = parts.filterIsInstance<MessageContent.Voice>().single().ref
        runBlocking {
            // The object in storage differs from the photo, while imageBytes returns the original
            // bytes.
            assertNotEquals(photo.toList(), b.client.downloadObject("chat-media", image.path).toList())
            assertArrayEquals(photo, b.chat.imageBytes(toA, image, thumbnail = false))
            val file = b.chat.voiceFile(toA, voice) as VoiceFileResult.Ready
            assertArrayEquals(audio, file.file.readBytes())
            assertEquals(1500, voice.durationMs)
            // A ref whose path has no object in storage yields Expired rather than an error.
            assertEquals(VoiceFileResult.Expired, b.chat.voiceFile(toA, VoiceRef("${a.id}/gone", voice.key, 0, ByteArray(0))))
        }
    }

    @Test
    fun aMessagePushPostsANotificationThatOpensTheChat() {
        val a = User("a")
        val b = User("b")
        // Posting notifications needs this runtime permission to be granted first.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        a.chat.sendText(ChatTarget.Direct(b.id), "ping")
        // The server's push function records what it would hand to Firebase for b's phone.
        val push = await { server.pushes.lastOrNull { it.to == b.id } }
        // The recorded payload is delivered as a Firebase message to a service built by
        // Robolectric, as the device would receive it.
        Robolectric.setupService(PushMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("device").setData(push.data).build())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("messages", notification.channelId)
        // The notification's PendingIntent opens MainActivity and carries the sender's id under
        // push_from.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals(a.id, tap.getStringExtra("push_from"))
    }
}
