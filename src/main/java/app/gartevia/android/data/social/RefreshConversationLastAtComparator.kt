/*
 * Sorts conversations by lastAt descending; swapping the arguments makes the most recent come
 * first.
 */
package app.gartevia.android.data.social

import app.gartevia.android.model.Conversation

class RefreshConversationLastAtComparator : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation) = compareValues(b.lastAt, a.lastAt)
}
