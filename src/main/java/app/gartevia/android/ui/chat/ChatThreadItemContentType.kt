/*
 * Maps a list index to the content type of the row at that index.
 */
package app.gartevia.android.ui.chat

internal class ChatThreadItemContentType(
    private val contentType: (ThreadRow) -> Any?,
    private val items: List<ThreadRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
