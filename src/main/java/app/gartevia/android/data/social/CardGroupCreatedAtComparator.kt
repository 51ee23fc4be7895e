/*
 * Compares card groups by createdAt, so sorting puts smaller values first.
 */
package app.gartevia.android.data.social

import app.gartevia.android.model.CardGroup

class CardGroupCreatedAtComparator : Comparator<CardGroup> {
    override fun compare(a: CardGroup, b: CardGroup): Int = compareValues(a.createdAt, b.createdAt)
}
