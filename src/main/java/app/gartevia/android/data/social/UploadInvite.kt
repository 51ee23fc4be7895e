/*
 * Maps an invite to a row, encodes it as JSON and POSTs it to invites without the merge-duplicates
 * preference; failures are caught and ignored.
 */
package app.gartevia.android.data.social

import app.gartevia.android.data.supabase.SupabaseCodec
import app.gartevia.android.model.Invite

suspend fun SupabaseSocialRepository.uploadInvite(invite: Invite) {
        runCatching {
            val row = SupabaseCodec.inviteRow(invite)
            val data = SupabaseCodec.json.encodeToString(SupabaseCodec.InviteRow.serializer(), row)
            client.rest("POST", "invites", body = data)
        }
    }
