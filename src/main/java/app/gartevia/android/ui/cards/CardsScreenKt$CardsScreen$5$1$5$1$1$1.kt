package app.gartevia.android.ui.cards

import app.gartevia.android.ui.root.RootViewModel

// «Открыть запросы» — ссылка на метод ViewModel.
internal fun openInvitesAction(viewModel: RootViewModel): () -> Unit = viewModel::openInvitesScreen
