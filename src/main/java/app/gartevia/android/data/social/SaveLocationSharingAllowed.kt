/*
 * Records whether a friend may view the user's location by upserting one permission row, with
 * userId as owner and friendId as viewer, into location_share_permissions.
 */
package app.gartevia.android.data.social

import app.gartevia.android.data.supabase.SupabaseCodec

suspend fun SupabaseSocialRepository.saveLocationSharingAllowed(userId: String, friendId: String, allowed: Boolean) {
        // Any failure in encoding or sending is caught and dropped, so callers always return
        // normally.
        runCatching {
            val row = SupabaseCodec.LocationSharePermissionRow(
                ownerId = userId,
                viewerId = friendId,
                canView = allowed,
                updatedAt = System.currentTimeMillis() / 1000.0,
            )
            val data = SupabaseCodec.json.encodeToString(
                SupabaseCodec.LocationSharePermissionRow.serializer(), row,
            )
            client.rest("POST", "location_share_permissions", body = data, prefer = "resolution=merge-duplicates")
        }
    }
