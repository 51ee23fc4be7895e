/*
 * Orders conversations newest lastAt first; passing b before a reverses compareValues' ascending
 * order.
 */
package app.gartevia.android.data.social

import app.gartevia.android.model.Conversation

class RealtimeConversationLastAtComparator : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation) = compareValues(b.lastAt, a.lastAt)
}
