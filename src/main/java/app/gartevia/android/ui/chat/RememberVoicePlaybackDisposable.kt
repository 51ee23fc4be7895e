package app.gartevia.android.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal fun rememberVoicePlaybackDisposable(
    owner: LifecycleOwner,
    observer: LifecycleEventObserver,
    controller: VoicePlaybackController,
): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            // Detaches the observer and releases the player so audio stops when this leaves
            // composition.
            owner.lifecycle.removeObserver(observer)
            controller.stop()
        }
    }
}
