package app.gartevia.android.ui.root

import kotlinx.coroutines.CoroutineScope

internal class SendChatTextFailure(
    private val onFailed: () -> Unit,
) {
    suspend operator fun invoke(completion: CoroutineScope) {
        // Runs the supplied failure callback once per call.
        onFailed()
    }
}
