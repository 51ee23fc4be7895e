/*
 * Maps a list index to the content type of the conversation at that index.
 */
package app.gartevia.android.ui.chat

import app.gartevia.android.model.Conversation

internal class ForwardMessageItemContentType(
    private val contentType: (Conversation) -> Any?,
    private val items: List<Conversation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
