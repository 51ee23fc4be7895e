/*
 * Handles key presses in the compose bar, sending the draft when Enter is pressed.
 */
package app.gartevia.android.ui.chat

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ComposeBarEnterKeyHandler(
    private val returnToSend: Boolean,
    private val draft: String,
    private val onSend: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Shift+Enter, key-up events, blank drafts and a disabled returnToSend all return false,
        // so the event is not consumed.
        if (
            returnToSend &&
            event.key == Key.Enter &&
            event.type == KeyEventType.KeyDown &&
            !event.isShiftPressed &&
            draft.isNotBlank()
        ) {
            // Returning true consumes the Enter press after sending.
            onSend()
            return true
        }
        return false
    }
}
