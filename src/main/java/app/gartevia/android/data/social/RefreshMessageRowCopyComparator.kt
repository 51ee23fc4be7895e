package app.gartevia.android.data.social

import app.gartevia.android.data.supabase.SupabaseCodec

/**
 * Same descending createdAt order as RefreshMessageRowComparator: newest row first.
 */
class RefreshMessageRowCopyComparator : Comparator<SupabaseCodec.MessageRow> {
    override fun compare(a: SupabaseCodec.MessageRow, b: SupabaseCodec.MessageRow) =
        compareValues(b.createdAt, a.createdAt)
}
