/*
 * Lets a user who opened a password-reset link set a new password. The typed password is handed to
 * RootViewModel.completePasswordResetFromLink, or the sheet is dismissed through
 * dismissNewPasswordSheet. It reads isBusy and the view model's messages through the shared auth
 * widgets, and clears the error when it leaves composition.
 */
package app.gartevia.android.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.gartevia.android.R
import app.gartevia.android.ui.root.RootViewModel

/**
 * The sheet RootScreen shows after a password-reset link was opened: sets the new password with the
 * link's session (closing only on success) or is cancelled. Errors show here, as RootScreen returns
 * before its snackbars.
 */
@Composable
fun NewPasswordScreen(viewModel: RootViewModel) {
    // Read once per composition. Every control below is disabled while it is true.
    val busy = viewModel.isBusy
    // rememberSaveable keeps the typed password across configuration changes and process
    // recreation while the sheet is up.
    var password by rememberSaveable { mutableStateOf("") }

    // Clears the error when the sheet leaves composition, so a failed attempt's message is not
    // carried to whatever screen follows.
    DisposableEffect(Unit) { onDispose { viewModel.clearErrorMessage() } }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.auth_choose_new_password), style = MaterialTheme.typography.titleLarge)
        // Shows the spinner and any error or info line above the field.
        AuthMessages(viewModel, busy)
        // The minimum-length string is only shown as supporting text. The password is passed to
        // the view model as typed.
        AuthField(password, { password = it }, R.string.auth_new_password, busy, KeyboardType.Password, R.string.auth_new_password_min)
        AuthButton(R.string.auth_confirm, busy) { viewModel.completePasswordResetFromLink(password) }
        // Cancel is disabled while busy, like the field and the confirm button.
        TextButton({ viewModel.dismissNewPasswordSheet() }, enabled = !busy) { Text(stringResource(R.string.auth_cancel)) }
    }
}
