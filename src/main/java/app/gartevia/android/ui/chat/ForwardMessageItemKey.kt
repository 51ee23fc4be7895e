/*
 * Maps a list index to the stable key of the conversation at that index.
 */
package app.gartevia.android.ui.chat

import app.gartevia.android.model.Conversation

internal class ForwardMessageItemKey(
    private val key: (Conversation) -> Any,
    private val items: List<Conversation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
