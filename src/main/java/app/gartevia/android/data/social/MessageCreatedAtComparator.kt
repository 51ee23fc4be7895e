/*
 * Orders messages by createdAt ascending, so the oldest message comes first.
 */
package app.gartevia.android.data.social

import app.gartevia.android.model.Message

class MessageCreatedAtComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message) = compareValues(a.createdAt, b.createdAt)
}
