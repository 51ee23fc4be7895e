/*
 * Builds a settings section for chat history backups, with a backup half and a restore half. The
 * backup half shows when the last backup was saved. It asks the view model to prepare a pending
 * backup whose code is shown for copying, and uploads that backup only when the user presses the
 * save button. The restore half sends a typed code to the view model and turns the result into a
 * message. Both halves share the `working` flag, which disables their buttons while either
 * operation runs, and the `feedback` text, which shows the latest outcome.
 */
package app.gartevia.android.ui.settings

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import android.text.format.DateUtils
import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.gartevia.android.R
import app.gartevia.android.data.crypto.ChatHistoryBackup
import app.gartevia.android.ui.root.RootViewModel

import kotlinx.coroutines.launch

/** Lets the user create a chat history backup protected by a one-time code, and restore a
 *  backup from such a code. */
@Composable
fun ChatBackupContent(viewModel: RootViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The create button needs a non-null value, so it stays disabled until the load in the effect
    // below finishes.
    var savedAt by remember { mutableStateOf<Long?>(null) } // null = loading, 0 = none
    // A prepared backup that has not yet been saved. While it is non-null, the code panel replaces
    // the create button.
    var pending by remember { mutableStateOf<ChatHistoryBackup.Pending?>(null) }
    var confirmReplace by remember { mutableStateOf(false) }
    var restoreCode by remember { mutableStateOf("") }
    // Set before each save or restore coroutine starts and cleared at its end, so only one of
    // these operations can be started at a time.
    var working by remember { mutableStateOf(false) }
    // Holds a single message for both halves. It is overwritten by the next save or restore and
    // never cleared.
    var feedback by remember { mutableStateOf<String?>(null) }

    // Runs once when the section enters composition. If the lookup throws, `runCatching` gives
    // null, which becomes 0. The section then shows "none", and create skips the replace
    // confirmation.
    LaunchedEffect(Unit) {
        savedAt = runCatching { viewModel.chatBackupSavedAt() }.getOrNull() ?: 0L
    }

    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A local copy lets the `when` branches smart-cast the delegated state value.
        val saved = savedAt
        Text(
            when {
                saved == null -> ""
                saved == 0L -> stringResource(R.string.backup_status_none)
                else -> stringResource(
                    R.string.backup_status_last,
                    DateUtils.formatDateTime(
                        context, saved,
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR,
                    ),
                )
            },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // A local copy lets the else branch read `generated.code` without null checks.
        val generated = pending
        if (generated == null) {
            // With an existing backup (`savedAt` > 0), a click only opens the replace dialog. With
            // 0, it prepares the pending backup at once. The label below applies the same test.
            Button(
                onClick = {
                    if ((savedAt ?: 0L) > 0L) confirmReplace = true
                    else pending = viewModel.prepareChatBackup()
                },
                enabled = !working && savedAt != null,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    stringResource(
                        if ((savedAt ?: 0L) > 0L) R.string.backup_replace
                        else R.string.backup_create
                    )
                )
            }
        } else {
            Text(
                stringResource(R.string.backup_code_title),
                style = MaterialTheme.typography.titleSmall,
            )
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Allows the user to select the code by hand as well as through the copy button.
                SelectionContainer {
                    Text(
                        generated.code,
                        modifier = Modifier.padding(14.dp),
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 18.sp,
                    )
                }
            }
            Text(
                stringResource(R.string.backup_code_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Copying is disabled with the other buttons while a save is in flight.
                OutlinedButton(
                    onClick = { copySecret(context, generated.code) },
                    enabled = !working,
                ) { Text(stringResource(R.string.backup_copy)) }
                // On success, the pending code is dropped and the status moves to "last saved". On
                // any exception, `pending` is kept, so the same code stays visible for another
                // save attempt. `working` is reset on both paths.
                Button(
                    onClick = {
                        working = true
                        scope.launch {
                            feedback = try {
                                viewModel.saveChatBackup(generated)
                                pending = null
                                // The status uses the device clock at the moment the save
                                // returned. It is not read back from the view model.
                                savedAt = System.currentTimeMillis()
                                context.getString(R.string.backup_created)
                            } catch (e: Exception) {
                                context.getString(R.string.backup_upload_failed)
                            }
                            working = false
                        }
                    },
                    enabled = !working,
                ) { Text(stringResource(R.string.backup_saved)) }
                // Discards the prepared backup without calling save, and the create button comes
                // back.
                TextButton(
                    onClick = { pending = null },
                    enabled = !working,
                ) { Text(stringResource(R.string.common_cancel)) }
            }
        }

        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        Text(
            stringResource(R.string.backup_restore_title),
            style = MaterialTheme.typography.titleSmall,
        )
        // Input is cut to its first 40 characters on every change. The password keyboard type and
        // the caps and no-autocorrect options keep the keyboard from suggesting or altering code
        // text.
        OutlinedTextField(
            value = restoreCode,
            onValueChange = { restoreCode = it.take(40) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.backup_restore_field)) },
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge
                .copy(fontFamily = FontFamily.Monospace),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
        )
        // The button is enabled only for non-blank input. An exception from the restore call
        // becomes null, which gets the generic failure message below.
        Button(
            onClick = {
                working = true
                scope.launch {
                    val result = runCatching { viewModel.restoreChatBackup(restoreCode) }.getOrNull()
                    // The `when` covers each `RestoreResult` listed here, plus null, to choose one
                    // string resource.
                    feedback = context.getString(
                        when (result) {
                            ChatHistoryBackup.RestoreResult.Restored ->
                                R.string.backup_restore_success
                            ChatHistoryBackup.RestoreResult.AlreadyThisKey ->
                                R.string.backup_restore_already
                            ChatHistoryBackup.RestoreResult.NoBackup ->
                                R.string.backup_restore_no_backup
                            ChatHistoryBackup.RestoreResult.WrongCode ->
                                R.string.backup_restore_wrong
                            ChatHistoryBackup.RestoreResult.InvalidCode ->
                                R.string.backup_restore_invalid
                            null -> R.string.backup_restore_failed
                        }
                    )
                    // The code is cleared only when the backup was restored or already matched.
                    // After a wrong, invalid or missing-backup result, the typed code stays so the
                    // user can correct it.
                    if (result == ChatHistoryBackup.RestoreResult.Restored ||
                        result == ChatHistoryBackup.RestoreResult.AlreadyThisKey
                    ) restoreCode = ""
                    working = false
                }
            },
            enabled = !working && restoreCode.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.backup_restore_button)) }

        // Shown below the restore button whatever operation produced it.
        feedback?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }

    // Confirming prepares a new pending backup, exactly as the create button does when no backup
    // exists. Dismissing or tapping outside only closes the dialog.
    if (confirmReplace) {
        AlertDialog(
            onDismissRequest = { confirmReplace = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReplace = false
                    pending = viewModel.prepareChatBackup()
                }) { Text(stringResource(R.string.backup_replace_confirm_button)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmReplace = false }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.backup_replace_confirm_title)) },
            text = { Text(stringResource(R.string.backup_replace_confirm_message)) },
        )
    }
}

/** Puts the restore secret onto the clipboard, marked sensitive on Android 13+, and confirms
 *  with a toast. */
private fun copySecret(context: Context, code: String) {
    // The clip label reuses the code title string, and the code itself is the plain-text content.
    val clip = ClipData.newPlainText(context.getString(R.string.backup_code_title), code)
    // `EXTRA_IS_SENSITIVE` exists from API 33. On older versions the clip is copied without the
    // flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
    }
    // If the clipboard service is unavailable, the safe call skips copying, but the toast below
    // still reports a copy.
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)
    Toast.makeText(context, context.getString(R.string.backup_copied), Toast.LENGTH_SHORT).show()
}
