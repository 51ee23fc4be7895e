package app.gartevia.android.ui.pickary

import app.gartevia.android.model.pickary.ArchivedReading

class AskScreenItemContentType(
    private val contentType: (ArchivedReading) -> Any?,
    private val items: List<ArchivedReading>,
) : (Int) -> Any? {
    /**
     * Maps a list position to its reading's content type; bad indexes throw.
     */
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
