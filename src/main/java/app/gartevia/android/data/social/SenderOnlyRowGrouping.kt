package app.gartevia.android.data.social

import kotlin.collections.Grouping

/**
 * Groups rows by senderId; each Grouping operation iterates source afresh through sourceIterator.
 */
private class SenderOnlyRowGrouping(private val source: Iterable<SupabaseChatRepository.SenderOnlyRow>) : Grouping<SupabaseChatRepository.SenderOnlyRow, Any?> {
    override fun sourceIterator(): Iterator<SupabaseChatRepository.SenderOnlyRow> = source.iterator()
    override fun keyOf(element: SupabaseChatRepository.SenderOnlyRow): Any? = element.senderId
}
