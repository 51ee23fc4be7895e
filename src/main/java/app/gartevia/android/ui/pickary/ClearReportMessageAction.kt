package app.gartevia.android.ui.pickary

// Dismiss callback for the report message.
internal fun clearReportMessageAction(model: ReadingViewModel): () -> Unit = model::clearReportMessage
