package app.gartevia.android.ui.chat

/** Default content type for forward targets: none for every item. */
internal object ForwardMessageItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
