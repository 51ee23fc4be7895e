/*
 * Adds a name-based tiebreak to any card group comparator.
 */
package app.gartevia.android.data.social

import app.gartevia.android.model.CardGroup

class CardGroupNameTieBreaker(
    private val previous: Comparator<CardGroup>,
) : Comparator<CardGroup> {
    override fun compare(a: CardGroup, b: CardGroup): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        // Lowercasing both names makes the fallback case-insensitive, so "beta" sorts before
        // "Gamma".
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
