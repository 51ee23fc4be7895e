package app.gartevia.android.data.auth

import app.gartevia.android.R

/**
 * A null messageRes means the UI shows message as is. WeakPassword always carries a resource;
 * EmailConfirmationRequired never does.
 */
sealed class AuthError(message: String?, val messageRes: Int? = null) : Exception(message) {
    data class EmailConfirmationRequired(val email: String) :
        AuthError("Check your email for the confirmation code.")
    /** Password-policy rejection, shown with a localized message. */
    class WeakPassword(text: String) : AuthError(text, R.string.auth_error_weak_password)
    /** Error message, with an optional localized string resource [res]. */
    data class Message(val text: String, val res: Int? = null) : AuthError(text, res)
}
