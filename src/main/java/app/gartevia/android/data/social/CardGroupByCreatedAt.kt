/*
 * Sorts card groups in ascending order of their createdAt value.
 */
package app.gartevia.android.data.social

import app.gartevia.android.model.CardGroup

class CardGroupByCreatedAt : Comparator<CardGroup> {
    override fun compare(a: CardGroup, b: CardGroup) = compareValues(a.createdAt, b.createdAt)
}
