package app.gartevia.android.ui.chat

import androidx.compose.runtime.DisposableEffectResult

internal fun rememberVoiceComposerDisposable(
    state: VoiceComposerState,
): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            // Leaving composition discards an in-progress recording instead of sending it.
            state.finish(send = false)
        }
    }
}
