package app.gartevia.android.ui.root

internal class EmailSignInCodeSender(
    private val email: String,
    private val viewModel: RootViewModel,
) {
    suspend operator fun invoke() {
        val trimmedEmail = email.trim()
        viewModel.authService.sendEmailOtp(trimmedEmail, true)
        // State changes only after sendEmailOtp returns; if it throws, they stay untouched.
        viewModel.pendingEmail = trimmedEmail
        viewModel.authMode = AuthMode.AWAITING_EMAIL_OTP
    }
}
