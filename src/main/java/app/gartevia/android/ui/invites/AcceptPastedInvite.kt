/*
 * Submits pasted text as an invite code and clears the field only when it is accepted.
 */
package app.gartevia.android.ui.invites

import androidx.compose.runtime.MutableState
import app.gartevia.android.ui.root.RootViewModel

internal fun acceptPastedInvite(model: RootViewModel, input: String, state: MutableState<String>) {
    model.acceptInviteCode(input) { accepted -> if (accepted) state.value = "" }
}
