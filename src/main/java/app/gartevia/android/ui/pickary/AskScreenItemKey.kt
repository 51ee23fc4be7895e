package app.gartevia.android.ui.pickary

import app.gartevia.android.model.pickary.ArchivedReading

class AskScreenItemKey(
    private val key: (ArchivedReading) -> Any,
    private val items: List<ArchivedReading>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the list access throws.
     */
    override fun invoke(p1: Int): Any = key.invoke(items[p1])
}
