/*
 * Orders message rows newest createdAt first; passing b before a makes null timestamps sort last.
 */
package app.gartevia.android.data.social

import app.gartevia.android.data.supabase.SupabaseCodec

class RefreshMessageRowComparator : Comparator<SupabaseCodec.MessageRow> {
    override fun compare(a: SupabaseCodec.MessageRow, b: SupabaseCodec.MessageRow) =
        compareValues(b.createdAt, a.createdAt)
}
