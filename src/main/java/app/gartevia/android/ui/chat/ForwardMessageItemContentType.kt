package app.gartevia.android.ui.chat

/**
 * Looks up the content type by index; the index must be within items.
 */
private class ForwardMessageItemContentType(
    private val contentType: (Conversation) -> Any?,
    private val items: List<Conversation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
