package app.gartevia.android.data.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import app.gartevia.android.R
import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.data.supabase.SupabaseConfig
import app.gartevia.android.data.supabase.SupabaseException
import app.gartevia.android.model.AppUser
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

/**
 * Supabase-backed [AuthService]: email/password, email codes, Google sign-in
 * through Credential Manager and password reset, with localized error copy.
 */
class SupabaseAuthService(private val client: SupabaseClient) : AuthService {

    override val currentUserId: String? get() = client.userId

    /** The live user's access token, or null when it can't be obtained. */
    override suspend fun currentAccessToken(): String? =
        runCatching { client.currentAccessToken() }.getOrNull()

    /**
     * A session without an email still restores, with an empty email and the name "Friend".
     */
    override fun restoreSession(): AppUser? {
        val id = client.userId ?: return null
        val email = client.session?.email.orEmpty()
        return AppUser(id, email, fallbackName(email))
    }

    /**
     * Email signup. Returns the user when Supabase opened a session right
     * away; otherwise throws [AuthError.EmailConfirmationRequired] so the
     * caller can ask for the verification code.
     */
    @Throws(AuthError.EmailConfirmationRequired::class)
    override suspend fun signUp(email: String, password: String): AppUser {
        // Only the email is trimmed; the password is sent exactly as typed.
        val trimmed = email.trim()
        client.authRequest(
            "signup",
            body = mapOf("email" to trimmed, "password" to password),
        )
        // An implicit session means the account is ready; without one the
        // caller hands off to the code step.
        if (client.userId != null) return materialize(trimmed)
        throw AuthError.EmailConfirmationRequired(trimmed)
    }

    /** Confirms the signup code. */
    override suspend fun verifyEmailCode(email: String, code: String): AppUser {
        val trimmed = email.trim()
        try {
            client.authRequest(
                "verify",
                body = mapOf("type" to "signup", "email" to trimmed, "token" to code.trim()),
            )
        } catch (e: SupabaseException) {
            // Verify failures go through the code mapper, not the login mapper, so expired codes
            // and throttling get their own lines.
            throw friendlyCodeError(e.message.orEmpty())
        }
        // A successful verify that opens no session is still reported as a failed code.
        if (client.userId == null) throw localizedError(R.string.auth_error_code_didnt_work)
        return materialize(trimmed)
    }

    /** Returns the signed-in user for a registered, confirmed email. */
    override suspend fun signIn(email: String, password: String): AppUser {
        val trimmed = email.trim()
        try {
            client.authRequest(
                "token",
                query = mapOf("grant_type" to "password"),
                body = mapOf("email" to trimmed, "password" to password),
            )
        } catch (e: SupabaseException) {
            throw friendlyAuthError(e.message.orEmpty())
        }
        return materialize(trimmed)
    }

    /** Passwordless login: sends a one-time code to the inbox. */
    override suspend fun sendEmailOtp(email: String, shouldCreateUser: Boolean) {
        try {
            client.authRequest(
                "otp",
                body = mapOf(
                    "email" to email.trim(),
                    "create_user" to shouldCreateUser,
                ),
            )
        } catch (e: SupabaseException) {
            throw friendlyAuthError(e.message.orEmpty())
        }
    }

    /** Verifies an email one-time code and opens a session (signs in). */
    override suspend fun verifyEmailOtp(email: String, code: String): AppUser {
        val trimmed = email.trim()
        try {
            client.authRequest(
                "verify",
                body = mapOf("type" to "email", "email" to trimmed, "token" to code.trim()),
            )
        } catch (e: SupabaseException) {
            throw friendlyCodeError(e.message.orEmpty())
        }
        if (client.userId == null) throw localizedError(R.string.auth_error_code_didnt_work)
        return materialize(trimmed)
    }

    /**
     * Google sign-in via Credential Manager. The Supabase session is minted
     * through the OIDC id-token grant.
     */
    override suspend fun signInWithGoogle(context: Context): AppUser {
        // false lists every Google account on the device, not only ones already authorized for
        // this app.
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(SupabaseConfig.GOOGLE_WEB_CLIENT_ID)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()
        val response = try {
            CredentialManager.create(context).getCredential(context, request)
        } catch (e: GetCredentialException) {
            throw localizedError(R.string.auth_error_google_failed)
        }
        val idToken = try {
            GoogleIdTokenCredential.createFrom(response.credential.data).idToken
        } catch (e: GoogleIdTokenParsingException) {
            throw localizedError(R.string.auth_error_google_failed)
        }
        try {
            client.authRequest(
                "token",
                query = mapOf("grant_type" to "id_token"),
                body = mapOf("provider" to "google", "id_token" to idToken),
            )
        } catch (e: SupabaseException) {
            throw friendlyAuthError(e.message.orEmpty())
        }
        // The Google flow has no typed email, so it is read from the new session and may be empty.
        return materialize(client.session?.email.orEmpty())
    }

    /** Adopts the session tokens delivered by a password-reset link. */
    override suspend fun adoptPasswordResetTokens(
        accessToken: String, refreshToken: String, expiresIn: Double,
    ) {
        try {
            client.adoptExternalSession(accessToken, refreshToken, expiresIn)
        } catch (e: SupabaseException) {
            // Errors from adopting reset tokens are not mapped to localized copy.
            throw AuthError.Message(e.message.orEmpty())
        }
    }

    override suspend fun completePasswordReset(newPassword: String): AppUser {
        // Same six-character minimum as resetPassword, checked locally before updateUser is
        // called.
        if (newPassword.length < 6)
            throw AuthError.WeakPassword(text(R.string.auth_error_weak_password))
        try {
            client.updateUser(newPassword)
        } catch (e: SupabaseException) {
            throw friendlyCodeError(e.message.orEmpty())
        }
        return materialize(client.session?.email.orEmpty())
    }

    /**
     * Sends a password-reset email. Returns the localized confirmation
     * message.
     */
    override suspend fun sendPasswordReset(email: String): String {
        val trimmed = email.trim()
        client.authRequest(
            "recover",
            query = mapOf("redirect_to" to REDIRECT_URL),
            body = mapOf("email" to trimmed),
        )
        // The confirmation quotes the trimmed address, the same one sent to the recover endpoint.
        return text(R.string.auth_reset_sent, trimmed)
    }

    /**
     * Email-code password reset: verify the recovery code (`type=recovery`),
     * which opens a session, then set the new password on that session.
     */
    override suspend fun resetPassword(email: String, code: String, newPassword: String): AppUser {
        // Checked before any request, so a too-short password fails without the recovery code
        // being verified. Length counts UTF-16 chars: "abcde" is rejected, "abcdef" passes.
        if (newPassword.length < 6)
            throw AuthError.WeakPassword(text(R.string.auth_error_weak_password))
        val trimmed = email.trim()
        try {
            client.authRequest(
                "verify",
                body = mapOf("type" to "recovery", "email" to trimmed, "token" to code.trim()),
            )
        } catch (e: SupabaseException) {
            throw friendlyCodeError(e.message.orEmpty())
        }
        // Verify can return without opening a session; updateUser below needs one, so stop here
        // with the code error.
        if (client.userId == null) throw localizedError(R.string.auth_error_code_didnt_work)
        // Runs on the session the recovery verify just opened; a failure here leaves that session
        // open.
        try {
            client.updateUser(newPassword)
        } catch (e: SupabaseException) {
            throw friendlyCodeError(e.message.orEmpty())
        }
        return materialize(trimmed)
    }

    override suspend fun signOut() {
        client.signOut()
    }

    /**
     * Permanently deletes the account through the `delete_account` RPC,
     * then clears the local session.
     */
    override suspend fun deleteAccount() {
        // The RPC runs first; if it throws, signOut is never reached and the local session stays.
        client.rest("POST", "rpc/delete_account")
        client.signOut()
    }

    // --- Internals ----------------------------------------------------

    private fun materialize(email: String): AppUser {
        // Callers reach this after a session exists; with no user id the id is the empty string.
        val id = client.userId.orEmpty()
        return AppUser(id, email, fallbackName(email))
    }

    private fun fallbackName(email: String): String =
        email.substringBefore("@").takeIf { it.isNotEmpty() }
            ?.replaceFirstChar { it.uppercase() } ?: "Friend"

    // --- Localized errors ---------------------------------------------

    private fun text(id: Int, vararg args: Any): String = client.appContext.getString(id, *args)

    /** Resolves the localized message at the moment the error is built. */
    private fun localizedError(id: Int): AuthError = AuthError.Message(text(id), id)

    /** Maps the Supabase auth messages that have a friendly localized line. */
    private fun friendlyAuthError(raw: String): AuthError = when {
        // Only these two server phrasings get localized copy; every other sign-in failure passes
        // its raw text through.
        raw.contains("invalid login credentials", ignoreCase = true) ->
            localizedError(R.string.auth_error_wrong_credentials)
        raw.contains("email not confirmed", ignoreCase = true) ->
            localizedError(R.string.auth_error_confirm_email_first)
        else -> AuthError.Message(raw)
    }

    /**
     * Patterns are checked in order and the first match wins; matching is a case-insensitive
     * substring test, and any message matching none is shown raw.
     */
    private fun friendlyCodeError(raw: String): AuthError = when {
        raw.contains("expired or is invalid", ignoreCase = true) ->
            localizedError(R.string.auth_error_code_expired)
        raw.contains("should be different", ignoreCase = true) ->
            localizedError(R.string.auth_error_password_same)
        // Both phrasings map to the same throttling message, so either wording from the server is
        // covered.
        raw.contains("rate limit", ignoreCase = true) || raw.contains("too many", ignoreCase = true) ->
            localizedError(R.string.auth_error_too_many_attempts)
        else -> AuthError.Message(raw)
    }

    private companion object {
        const val REDIRECT_URL = "https://auth.example/reset"
    }
}
