/*
 * Draws the sign-in gate from RootViewModel's authMode, isBusy and pendingEmail. Each mode shows
 * its fields, a primary button that calls one view model action, and links that switch mode
 * through go(). The typed email, password, code and new password live in saveable local state
 * shared by all modes, so an address typed in one form is still there in the next. AuthField,
 * AuthButton and AuthMessages are internal and are also used by the new-password sheet; every
 * control they draw is disabled while busy.
 */
package app.gartevia.android.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.gartevia.android.R
import app.gartevia.android.ui.root.AuthMode
import app.gartevia.android.ui.root.RootViewModel

/**
 * The sign-in gate RootScreen shows while nobody is signed in: one form per [AuthMode] (e-mail
 * code, password, sign-up and its code, forgot password and reset by code) and Google. RootScreen's
 * snackbars are composed only on the tabs, so this screen shows the error and info itself.
 */
@Composable
fun SignInScreen(viewModel: RootViewModel) {
    val context = LocalContext.current
    val mode = viewModel.authMode
    val busy = viewModel.isBusy
    val pendingEmail = viewModel.pendingEmail
    // Seeded from pendingEmail only on first composition. Later changes to pendingEmail do not
    // overwrite what the user typed.
    var email by rememberSaveable { mutableStateOf(pendingEmail) }
    var password by rememberSaveable { mutableStateOf("") }
    // One code field is shared by the three code modes. go() empties it on each mode switch.
    var code by rememberSaveable { mutableStateOf("") }
    // Used only in the reset-code form. Unlike code, it is not cleared by go().
    var newPassword by rememberSaveable { mutableStateOf("") }

    // Messages meant for this screen are dropped once it goes (signed in), so the tabs don't show them.
    DisposableEffect(Unit) {
        // Both messages are cleared when the screen leaves composition, for example after a
        // successful sign-in.
        onDispose {
            viewModel.clearErrorMessage()
            viewModel.clearInfoMessage()
        }
    }
    // Empties the code and drops the info message before switching, so a code or notice from one
    // form does not show in the next. The error message is left for the view model to manage.
    fun go(next: AuthMode) {
        code = ""
        viewModel.clearInfoMessage()
        viewModel.changeAuthMode(next)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.ic_launcher_mark), null, Modifier.size(72.dp))
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.auth_tagline), textAlign = TextAlign.Center)
        // The spinner and messages sit above whichever form the mode selects.
        AuthMessages(viewModel, busy)

        // The when has no else branch, so it must list every AuthMode. A new mode needs its own
        // branch here.
        when (mode) {
            AuthMode.EMAIL_OTP -> {
                AuthField(email, { email = it }, R.string.auth_email, busy, KeyboardType.Email)
                AuthButton(R.string.auth_email_me_code, busy) { viewModel.sendEmailSignInCode(email) }
                AuthLink(R.string.auth_use_password_instead, busy) { go(AuthMode.SIGN_IN) }
            }
            AuthMode.AWAITING_EMAIL_OTP -> {
                // The text and the resend link use pendingEmail, not the email field, which may
                // have been edited since the code was sent.
                Text(stringResource(R.string.auth_emailed_sign_in_code, pendingEmail), textAlign = TextAlign.Center)
                AuthField(code, { code = it }, R.string.auth_six_digit_code, busy, KeyboardType.Number)
                AuthButton(R.string.auth_verify_and_sign_in, busy) { viewModel.verifyEmailSignInCode(code) }
                // Resending does not call go(), so the typed code and the mode stay as they are.
                AuthLink(R.string.auth_resend_code, busy) { viewModel.sendEmailSignInCode(pendingEmail) }
                AuthLink(R.string.auth_use_different_email, busy) { go(AuthMode.EMAIL_OTP) }
            }
            AuthMode.SIGN_IN -> {
                AuthField(email, { email = it }, R.string.auth_email, busy, KeyboardType.Email)
                AuthField(password, { password = it }, R.string.auth_password, busy, KeyboardType.Password)
                AuthButton(R.string.auth_sign_in, busy) { viewModel.signIn(email, password) }
                AuthLink(R.string.auth_forgot_password, busy) { go(AuthMode.FORGOT_PASSWORD) }
                AuthLink(R.string.auth_need_account, busy) { go(AuthMode.SIGN_UP) }
                AuthLink(R.string.auth_use_email_code_instead, busy) { go(AuthMode.EMAIL_OTP) }
            }
            AuthMode.SIGN_UP -> {
                AuthField(email, { email = it }, R.string.auth_email, busy, KeyboardType.Email)
                AuthField(password, { password = it }, R.string.auth_password, busy, KeyboardType.Password)
                AuthButton(R.string.auth_sign_up, busy) { viewModel.signUp(email, password) }
                // Returns to the password sign-in form with the email and password still filled
                // in.
                AuthLink(R.string.auth_have_account, busy) { go(AuthMode.SIGN_IN) }
            }
            AuthMode.AWAITING_CODE -> {
                Text(stringResource(R.string.auth_emailed_confirm_code, pendingEmail), textAlign = TextAlign.Center)
                AuthField(code, { code = it }, R.string.auth_six_digit_code, busy, KeyboardType.Number)
                AuthButton(R.string.auth_verify_and_sign_in, busy) { viewModel.verifySignUpCode(code) }
                AuthLink(R.string.auth_back_to_sign_in, busy) { go(AuthMode.SIGN_IN) }
            }
            AuthMode.FORGOT_PASSWORD -> {
                AuthField(email, { email = it }, R.string.auth_email, busy, KeyboardType.Email)
                AuthButton(R.string.auth_send_reset_link_and_code, busy) { viewModel.sendPasswordReset(email) }
                AuthLink(R.string.auth_back_to_sign_in, busy) { go(AuthMode.SIGN_IN) }
            }
            AuthMode.AWAITING_RESET_CODE -> {
                // Unlike the other code modes, this one does not show the address. Resending again
                // uses pendingEmail.
                Text(stringResource(R.string.auth_enter_reset_code), textAlign = TextAlign.Center)
                AuthField(code, { code = it }, R.string.auth_six_digit_code, busy, KeyboardType.Number)
                AuthField(newPassword, { newPassword = it }, R.string.auth_new_password, busy, KeyboardType.Password, R.string.auth_new_password_min)
                // Code and new password are sent together. The minimum-length hint under the field
                // is only displayed.
                AuthButton(R.string.auth_set_password_and_sign_in, busy) { viewModel.resetPassword(code, newPassword) }
                AuthLink(R.string.auth_resend_code, busy) { viewModel.sendPasswordReset(pendingEmail) }
                AuthLink(R.string.auth_back_to_sign_in, busy) { go(AuthMode.SIGN_IN) }
            }
        }

        // Google sign-in is offered only in the two entry forms, not in sign-up, code entry or
        // reset modes.
        if (mode == AuthMode.EMAIL_OTP || mode == AuthMode.SIGN_IN) {
            // Passes the composition's context to the view model. The button is disabled while
            // busy like the rest of the form.
            OutlinedButton({ viewModel.signInWithGoogle(context) }, Modifier.fillMaxWidth(), enabled = !busy) {
                Text(stringResource(R.string.auth_continue_with_google))
            }
        }
    }
}

/** A text field of the auth forms; password-type fields hide what is typed. */
@Composable
internal fun AuthField(
    value: String,
    onChange: (String) -> Unit,
    label: Int,
    busy: Boolean,
    type: KeyboardType,
    hint: Int? = null,
) {
    // Value and onChange are positional, so the caller owns the state. With no hint,
    // supportingText is null and no supporting line is drawn. Password-type fields get
    // PasswordVisualTransformation; every other type shows its text as typed.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text(stringResource(label)) },
        supportingText = hint?.let { { Text(stringResource(it)) } },
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        singleLine = true,
    )
}

/**
 * A full-width primary action, disabled while busy so a second tap cannot start another request.
 */
@Composable
internal fun AuthButton(label: Int, busy: Boolean, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth(), enabled = !busy) { Text(stringResource(label)) }
}

/**
 * A secondary text action for mode switches and resends. It is private to this file, unlike the
 * other helpers.
 */
@Composable
private fun AuthLink(label: Int, busy: Boolean, onClick: () -> Unit) {
    TextButton(onClick, enabled = !busy) { Text(stringResource(label)) }
}

/** The busy spinner, then the view model's error and info lines. */
@Composable
internal fun AuthMessages(viewModel: RootViewModel, busy: Boolean) {
    // The spinner shows first. An error and an info line can both show at once, each only when
    // non-null.
    if (busy) CircularProgressIndicator()
    viewModel.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
    viewModel.infoMessage?.let { Text(it, textAlign = TextAlign.Center) }
}
