package app.gartevia.android.ui.pickary

import app.gartevia.android.model.pickary.ArchivedReading

object AskScreenNullKey : (ArchivedReading) -> Nothing? {
    /**
     * Always returns null; the Nothing? return type allows no other value.
     */
    override fun invoke(p1: ArchivedReading): Nothing? = null
}
