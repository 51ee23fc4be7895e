/*
 * Enumerates seven authentication modes, three of which are awaiting states.
 */
package app.gartevia.android.ui.root

enum class AuthMode {
    EMAIL_OTP,
    AWAITING_EMAIL_OTP,
    SIGN_IN,
    SIGN_UP,
    AWAITING_CODE,
    // Forgot-password flows.
    FORGOT_PASSWORD,
    AWAITING_RESET_CODE,
}
