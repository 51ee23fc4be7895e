package app.gartevia.android.ui.chat

/** Default content type for list items: always null. */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type, so all rows are treated alike.
     */
    override fun invoke(value: Any?): Nothing? = null
}
