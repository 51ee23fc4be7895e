package app.gartevia.android.ui.pickary

/** A styled text block: its text, font size, weight and color. */
private data class ExportBlock(val text: String, val size: Float, val bold: Boolean, val color: Int)
