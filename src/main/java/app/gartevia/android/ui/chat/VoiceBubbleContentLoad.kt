package app.gartevia.android.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.gartevia.android.data.social.VoiceFileResult
import app.gartevia.android.model.VoiceRef
import app.gartevia.android.ui.root.RootViewModel

/**
 * loading is cleared before the result is handled, so the spinner is gone before playback starts,
 * the toast shows or the expired flag is set.
 */
private suspend fun voiceBubbleContentLoad(
    viewModel: RootViewModel,
    ref: VoiceRef,
    context: Context,
    failedMessage: String,
    loading: MutableState<Boolean>,
    player: VoicePlaybackController,
    expired: MutableState<Boolean>,
) {
    loading.value = true
    val result = viewModel.chatVoiceFile(ref)
    loading.value = false
    when (result) {
        is VoiceFileResult.Ready -> {
            // toggle throws when the file can't be prepared; that shows the same toast as a failed
            // fetch.
            runCatching { player.toggle(ref.path, result.file) }
                .onFailure {
                    Toast.makeText(context, failedMessage, Toast.LENGTH_SHORT).show()
                }
        }
        // Expired sets a flag and shows no toast.
        VoiceFileResult.Expired -> expired.value = true
        VoiceFileResult.Failed -> {
            Toast.makeText(context, failedMessage, Toast.LENGTH_SHORT).show()
        }
    }
}
