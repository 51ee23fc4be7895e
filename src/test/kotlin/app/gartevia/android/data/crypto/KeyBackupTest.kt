package app.gartevia.android.data.crypto

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewmodel.CreationExtras
import app.gartevia.android.AppContainer
import app.gartevia.android.model.ChatTarget
import app.gartevia.android.model.MessageContent
import app.gartevia.android.stubs.device.BlockstoreStub
import app.gartevia.android.stubs.device.PlayServicesPackage
import app.gartevia.android.testing.OtherPhone
import app.gartevia.android.testing.TestBackend
import app.gartevia.android.ui.root.RootViewModel
import app.gartevia.android.ui.root.RootViewModelFactory
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The identity key kept in Block Store: a phone set up again takes it back and reads what came before. */
@RunWith(RobolectricTestRunner::class)
class KeyBackupTest {
    private val app = TestBackend.app
    private val server = TestBackend.server
    private val models = mutableListOf<RootViewModel>()

    @After fun stop() = models.forEach { it.signOut() }

    /** Another phone of its own (prefs, files, keys), as the application the app's container is built on. */
    private class Phone(name: String) : Application() {
        init { attachBaseContext(OtherPhone(name)) }
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun JsonObject.text(key: String) = get(key).toString().trim('"')

    /** The app's start on [container]'s phone, signed in as [email]: its repositories run once the key sync is done. */
    private fun signIn(container: AppContainer, email: String): RootViewModel =
        RootViewModelFactory(container).create(RootViewModel::class.java, CreationExtras.Empty).also { model ->
            models += model
            model.signIn(email, TestBackend.PASSWORD)
            // The first refresh publishes this phone's key before it brings the profile.
            waitFor { model.currentProfile.value != null }
        }

    @Test
    fun aPhoneSetUpAgainTakesTheKeyBackAndReadsWhatCameBefore() {
        // The friend's phone (another Google account) makes its key before Play services are put on the device, so
        // it keeps out of this account's backup; the app, created before them too, starts again with them.
        val friendPhone = AppContainer(Phone("friend"))
        waitFor { friendPhone.encryptionKeyReady.isCompleted && app.container.encryptionKeyReady.isCompleted }
        PlayServicesPackage.install(app)
        BlockstoreStub.clear()
        app.onCreate()
        val email = TestBackend.newEmail()
        val me = server.createUser(email, TestBackend.PASSWORD)
        signIn(app.container, email)
        val key = app.container.deviceKeyStore.identityPrivateKey()

        val friendEmail = TestBackend.newEmail()
        val friend = ChatTarget.Direct(server.createUser(friendEmail, TestBackend.PASSWORD))
        signIn(friendPhone, friendEmail).apply { openChat(ChatTarget.Direct(me)) }.sendChatText("Sent before B")
        waitFor { server.rows("messages").any { it.text("recipient_id") == me } }

        // B, set up fresh for the same account, takes the key back and reads the message sent to A.
        val b = AppContainer(Phone("b"))
        signIn(b, email).openChat(friend)
        assertArrayEquals(key, b.deviceKeyStore.identityPrivateKey())
        waitFor { b.chatRepository.messagesByTarget.value[friend.id].orEmpty().any { it.content == MessageContent.Text("Sent before B") } }

        // Without a backup a phone set up fresh makes a key of its own.
        BlockstoreStub.clear()
        val c = AppContainer(Phone("c"))
        waitFor { c.encryptionKeyReady.isCompleted }
        assertFalse(key.contentEquals(c.deviceKeyStore.identityPrivateKey()))
    }
}
