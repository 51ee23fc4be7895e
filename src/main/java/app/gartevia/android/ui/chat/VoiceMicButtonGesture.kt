package app.gartevia.android.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.core.content.ContextCompat

private suspend fun AwaitPointerEventScope.voiceMicButtonGesture(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    state: VoiceComposerState,
    haptics: HapticFeedback,
    cancelPx: Float,
    currentOnStarted: State<() -> Unit>,
) {
    val down = awaitFirstDown()
    down.consume()
    val hasPermission = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
    // Without RECORD_AUDIO this press only asks for permission and ends; recording needs a new
    // press.
    if (!hasPermission) {
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // If start() fails, no haptic or started callback fires.
    if (!state.start()) return
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    currentOnStarted.value()
    while (true) {
        val event = awaitPointerEvent()
        // When the pointer disappears from the event, the loop ends and the check below discards
        // any unfinished recording.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        // After a drag-cancel, events are read until release so that press can't send or restart.
        if (!state.isRecording) {
            if (!change.pressed) break
            continue
        }
        if (!change.pressed) {
            state.finish(send = true)
            break
        }
        val delta = change.position.x - down.position.x
        // Only leftward drag moves the UI: delta +30 gives 0, delta -40 gives -40.
        state.dragOffsetPx = minOf(0f, delta)
        change.consume()
        // Dragging far enough to the left cancels; keep tracking until the pointer is released.
        if (delta < -cancelPx) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            state.finish(send = false)
        }
    }
    if (state.isRecording) {
        state.finish(send = false)
    }
}
