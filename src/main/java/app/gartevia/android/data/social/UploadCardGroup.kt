/*
 * Maps a card group to a row, encodes it as JSON and POSTs it to card_groups with merge-duplicates
 * so repeats update; any failure is swallowed.
 */
package app.gartevia.android.data.social

import app.gartevia.android.data.supabase.SupabaseCodec
import app.gartevia.android.model.CardGroup

// CREATE / SYNC
suspend fun SupabaseSocialRepository.uploadCardGroup(group: CardGroup) {
        runCatching {
            val row = SupabaseCodec.cardGroupRow(group)
            val data = SupabaseCodec.json.encodeToString(SupabaseCodec.CardGroupRow.serializer(), row)
            client.rest("POST", "card_groups", body = data, prefer = "resolution=merge-duplicates")
        }
    }
