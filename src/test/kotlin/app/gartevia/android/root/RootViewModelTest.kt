package app.gartevia.android.root

import android.os.Looper
import androidx.lifecycle.viewmodel.CreationExtras
import app.gartevia.android.testing.TestBackend
import app.gartevia.android.ui.root.AuthMode
import app.gartevia.android.ui.root.RootViewModel
import app.gartevia.android.ui.root.RootViewModelFactory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RootViewModelTest {
    private val server = TestBackend.server
    private val app = TestBackend.app
    private val model = RootViewModelFactory(app.container).create(RootViewModel::class.java, CreationExtras.Empty)

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun deviceTokens(userId: String) = server.rows("device_tokens").filter { it["user_id"]?.jsonPrimitive?.content == userId }

    /** Signs a new account in by password, with this device's push token cached as FCM would leave it. */
    private fun signInByPassword(): String {
        runBlocking { app.container.pushService.onNewTokenReceived(null, "device-token") }
        val email = TestBackend.newEmail()
        val id = server.createUser(email, TestBackend.PASSWORD)
        model.signIn(email, TestBackend.PASSWORD)
        waitUntil { deviceTokens(id).isNotEmpty() }
        return id
    }

    @Test
    fun signedOutItOffersSignIn() {
        assertFalse(model.isSignedIn.value)
        assertEquals(AuthMode.EMAIL_OTP, model.authMode)
    }

    @Test
    fun passwordSignInStartsTheRepositories() {
        val id = signInByPassword()
        assertTrue(model.isSignedIn.value)
        waitUntil { model.currentProfile.value?.user?.id == id }
    }

    @Test
    fun emailCodeSignInReachesTheSignedInState() {
        val email = TestBackend.newEmail()
        model.sendEmailSignInCode(" $email ")
        waitUntil { model.authMode == AuthMode.AWAITING_EMAIL_OTP }
        assertEquals(email, model.pendingEmail)
        model.verifyEmailSignInCode(server.lastCode(email)!!)
        waitUntil { model.isSignedIn.value }
        assertEquals(server.userId(email), model.currentUser.value?.id)
    }

    @Test
    fun signOutClearsTheUserAndRemovesThePushToken() {
        val id = signInByPassword()
        model.signOut()
        assertNull(model.currentUser.value)
        waitUntil { deviceTokens(id).isEmpty() && !model.isSignedIn.value }
    }

    @Test
    fun acceptingAnIncomingInviteAddsTheContact() {
        val inviterEmail = TestBackend.newEmail()
        val inviter = server.createUser(inviterEmail, TestBackend.PASSWORD)
        server.upsert("profiles", buildJsonObject { put("id", inviter); put("display_name", "Ines"); put("email", inviterEmail) })
        server.upsert("invites", buildJsonObject {
            put("id", "invite-$inviter")
            put("from_user_id", inviter)
            put("invite_expires_at", System.currentTimeMillis() / 1000.0 + 3600)
        })
        signInByPassword()
        model.handleIncomingInvite("invite-$inviter")
        model.acceptIncomingInvite()
        waitUntil { model.cardEntries.value.any { it.profile.user.id == inviter } }
        assertTrue(model.cardEntries.value.single().awaitingApproval)
        assertNull(model.incomingInviteId)
    }
}
