package app.gartevia.android.ui.cards
