package app.gartevia.android.ui.pickary

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import app.gartevia.android.GarteViaApp
import app.gartevia.android.model.pickary.LanguageStore

/** Shows the ask screen until a cast exists, then the result screen for it. */
@Composable
fun PickaryScreen(languages: LanguageStore, modifier: Modifier = Modifier) {
    // Assumes the application class is GarteViaApp; any other application class fails here
    // with a ClassCastException.
    val app = LocalContext.current.applicationContext as GarteViaApp
    // Keyed by the current user identity, so a different user gets a fresh view model instead of
    // the previous user's state.
    val model = viewModel<ReadingViewModel>(key = "pickary:${app.container.authService.currentUserId}")
    PickaryTheme {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            // Read once so the null check and the ResultScreen call see the same value.
            val cast = model.cast
            if (cast == null) {
                AskScreen(model, languages)
            } else {
                ResultScreen(cast, model) { model.dismiss() }
            }
        }
    }
}
