package app.gartevia.android.ui.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

import app.gartevia.android.AppContainer

/**
 * Creates RootViewModel through ViewModelProvider, taking its seven dependencies from the shared
 * AppContainer.
 */
class RootViewModelFactory(
    private val container: AppContainer,
) : ViewModelProvider.Factory {
    /**
     * Builds a RootViewModel whatever modelClass is requested; extras are not read.
     */
    override fun <T : ViewModel> create(
        modelClass: Class<T>,
        extras: CreationExtras,
    ): T {
        // The cast to T holds only when the requested class is RootViewModel or a supertype of it.
        @Suppress("UNCHECKED_CAST")
        return RootViewModel(
            container.authService,
            container.socialRepository,
            container.locationTracker,
            container.chatRepository,
            container.pushService,
            container.encryptionKeyReady,
            container.chatHistoryBackup,
        ) as T
    }
}
