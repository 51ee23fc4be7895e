package app.gartevia.android.data.auth

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.gartevia.android.R
import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.testing.TestBackend
import app.gartevia.android.testing.TestBackend.PASSWORD
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    private val server = TestBackend.server
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Built as AppContainer builds them. */
    private val auth: AuthService = SupabaseAuthService(SupabaseClient(app))
    private val email = TestBackend.newEmail()

    private fun failure(block: suspend () -> Unit) = runBlocking { runCatching { block() }.exceptionOrNull() }

    @Test
    fun signUpAsksForTheMailedCodeThenSignsIn() = runBlocking {
        assertEquals(AuthError.EmailConfirmationRequired(email), failure { auth.signUp(email, PASSWORD) })
        assertNull(auth.currentUserId)
        val wrong = failure { auth.verifyEmailCode(email, "000000") } as AuthError.Message
        assertEquals(R.string.auth_error_code_expired, wrong.res)
        val user = auth.verifyEmailCode(email, server.lastCode(email)!!)
        assertEquals(server.userId(email), user.id)
        assertEquals(user, auth.restoreSession())
    }

    @Test
    fun passwordSignInRefusesAWrongPassword() = runBlocking {
        server.createUser(email, PASSWORD)
        val refused = failure { auth.signIn(email, "not-the-password") } as AuthError.Message
        assertEquals(R.string.auth_error_wrong_credentials, refused.res)
        assertNull(auth.currentUserId)
        assertEquals(server.userId(email), auth.signIn(email, PASSWORD).id)
    }

    @Test
    fun emailCodeSignsInAndCreatesTheAccount() = runBlocking {
        auth.sendEmailOtp(email, true)
        val user = auth.verifyEmailOtp(email, server.lastCode(email)!!)
        assertEquals(server.userId(email), user.id)
    }

    @Test
    fun resetByCodeSetsTheNewPassword() = runBlocking {
        server.createUser(email, PASSWORD)
        auth.sendPasswordReset(email)
        auth.resetPassword(email, server.lastCode(email)!!, "new-password")
        auth.signOut()
        val old = failure { auth.signIn(email, PASSWORD) } as AuthError.Message
        assertEquals(R.string.auth_error_wrong_credentials, old.res)
        assertEquals(server.userId(email), auth.signIn(email, "new-password").id)
    }

    @Test
    fun signOutForgetsTheSession() = runBlocking {
        TestBackend.signUp(auth, email)
        auth.signOut()
        assertNull(auth.restoreSession())
        assertNull(SupabaseClient(app).session)
    }
}
