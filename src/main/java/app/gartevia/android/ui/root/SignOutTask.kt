package app.gartevia.android.ui.root

import kotlinx.coroutines.CoroutineScope

/**
 * Unregisters the device push token for the user, if any, then signs out.
 */
internal class SignOutTask(
    private val userId: String?,
    private val viewModel: RootViewModel,
) {
    suspend operator fun invoke(completion: CoroutineScope) {
        // Token removal comes first; if it throws, signOut is never reached.
        if (userId != null) viewModel.pushService.removeToken(userId)
        viewModel.authService.signOut()
    }
}
