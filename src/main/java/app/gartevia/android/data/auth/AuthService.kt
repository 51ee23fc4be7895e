package app.gartevia.android.data.auth

import android.content.Context
import app.gartevia.android.model.AppUser

/** Sign-in boundary: the app and its view models depend only on this interface. */
interface AuthService {
    /**
     * Null when no user is signed in; callers must handle it.
     */
    val currentUserId: String?
    fun restoreSession(): AppUser?
    suspend fun signIn(email: String, password: String): AppUser
    /**
     * The annotation matters only to Java callers, since Kotlin does not check exceptions. Kotlin
     * callers must still catch EmailConfirmationRequired and move to code entry.
     */
    @Throws(AuthError.EmailConfirmationRequired::class)
    suspend fun signUp(email: String, password: String): AppUser
    suspend fun sendEmailOtp(email: String, shouldCreateUser: Boolean)
    suspend fun verifyEmailOtp(email: String, code: String): AppUser
    suspend fun verifyEmailCode(email: String, code: String): AppUser
    suspend fun signInWithGoogle(context: Context): AppUser
    suspend fun signOut()
    suspend fun sendPasswordReset(email: String): String
    suspend fun resetPassword(email: String, code: String, newPassword: String): AppUser
    suspend fun currentAccessToken(): String?
    suspend fun deleteAccount()
    /** Adopts a password-recovery token pair as the auth session. */
    suspend fun adoptPasswordResetTokens(accessToken: String, refreshToken: String, expiresIn: Double)
    /** Sets the new password using the session from [adoptPasswordResetTokens]. */
    suspend fun completePasswordReset(newPassword: String): AppUser
}
