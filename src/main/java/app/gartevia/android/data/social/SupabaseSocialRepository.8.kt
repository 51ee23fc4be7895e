package app.gartevia.android.data.social

import android.content.Context
import app.gartevia.android.data.crypto.DeviceKeyStore
import app.gartevia.android.data.crypto.LocationCrypto
import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.data.supabase.SupabaseCodec
import app.gartevia.android.model.EncryptedLocation
import app.gartevia.android.model.LocationSnapshot
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SupabaseSocialRepository(context: Context) : SocialRepository {
    private val client = SupabaseClient()
    private val deviceKeyStore = DeviceKeyStore(context)

    private var lastOwnSnapshot: LocationSnapshot? = null
    private var lastIntendedRecipientIds: Set<String> = emptySet()
    private var lastSealedRecipients: Map<String, ByteArray> = emptyMap()
    private var publicKeys: Map<String, ByteArray> = emptyMap()

    override suspend fun weatherAssetName(lat: Double, lon: Double): String? {
        return try {
            val body = buildJsonObject {
                put("lat", lat)
                put("lon", lon)
            }.toString()
            val response = client.functions("weather", body)
            // Any failure, or a missing or null assetName, gives null.
            SupabaseCodec.json.parseToJsonElement(response).jsonObject["assetName"]
                ?.jsonPrimitive
                ?.contentOrNull
        } catch (_: Exception) {
            null
        }
    }

    private suspend fun uploadSealedLocation(sealed: SealedOwnLocation, ownerId: String) {
        // Upload failures are swallowed, and fetching missing keys still runs afterwards.
        runCatching {
            val row = SupabaseCodec.json.encodeToString(
                SupabaseCodec.LocationRow.serializer(),
                SupabaseCodec.locationRow(sealed.row),
            )
            client.rest(
                method = "POST",
                path = "locations",
                body = row,
                prefer = "resolution=merge-duplicates",
            )
        }
        // Recipients whose public keys were unknown get fetched, then the location is sealed again.
        if (sealed.missingKeyIds.isNotEmpty()) {
            fetchKeysAndReseal(sealed.missingKeyIds, ownerId)
        }
    }

    private suspend fun fetchKeysAndReseal(ids: List<String>, ownerId: String) {
        val rows = try {
            // Builds a PostgREST "in" filter, e.g. ids a and b become id=in.(a,b); callers pass a
            // non-empty list.
            val filter = ids.joinToString(",")
            val response = client.rest(
                method = "GET",
                path = "profiles",
                query = mapOf("id" to "in.($filter)", "select" to "id,public_key"),
            )
            SupabaseCodec.json.decodeFromString(ListSerializer(SupabaseCodec.ProfileRow.serializer()), response)
        } catch (e: Exception) {
            // A failed request or decode leaves the known public keys unchanged.
            return
        }
        val fetched = rows.mapNotNull { row -> SupabaseCodec.publicKey(row)?.let { row.id to it } }
        if (fetched.isEmpty()) return

        val updated = publicKeys.toMutableMap()
        var changed = false
        for ((id, key) in fetched) {
            // Unchanged keys are skipped, so a fetch that returns only already-known keys triggers
            // no reseal or upload.
            if (updated[id]?.contentEquals(key) == true) continue
            updated[id] = key
            changed = true
        }
        publicKeys = updated
        if (changed) {
            // The snapshot is resealed only if it still belongs to the owner the keys were fetched
            // for.
            lastOwnSnapshot?.let { own -> if (own.userId == ownerId) upsertLocation(own) }
        }
    }

    private fun republishLocationIfRecipientsChanged(me: String) {
        val own = lastOwnSnapshot ?: return
        if (own.userId != me) return
        val intended = intendedRecipientIds(me)
        val sameIntended = intended == lastIntendedRecipientIds
        val sealingTarget = sealingRecipients(intended, me).first
        // Every current sealing key must match the one last sealed with; a new or rotated key
        // forces a republish even when the intended set is equal.
        val sameSealed = sealingTarget.all { (id, key) -> lastSealedRecipients[id]?.contentEquals(key) == true }
        if (!sameIntended || !sameSealed) {
            upsertLocation(own)
        }
    }

    private class SealedOwnLocation(val row: EncryptedLocation, val missingKeyIds: List<String>)

    private fun decrypt(encrypted: EncryptedLocation, me: String): LocationSnapshot? {
        val keys = deviceKeyStore.decryptionKeys()
        // Keys wrapped for a device key id come first, then the key wrapped for the user id tried with every device key.
        val candidates = mutableListOf<Pair<ByteArray, ByteArray>>()
        for ((privateKey, keyID) in keys) {
            encrypted.wrappedKeys[keyID]?.let { candidates.add(it to privateKey) }
        }
        encrypted.wrappedKeys[me]?.let { wrapped ->
            for ((privateKey, _) in keys) candidates.add(wrapped to privateKey)
        }
        var coords: LocationCrypto.Coordinates? = null
        /**
         * The first candidate that opens the ciphertext wins; failures on the others are ignored.
         */
        for ((wrapped, privateKey) in candidates) {
            coords = runCatching {
                LocationCrypto.open(encrypted.ciphertext, wrapped, privateKey, encrypted.senderPublicKey)
            }.getOrNull()
            if (coords != null) break
        }
        /**
         * Null when no device key can open any wrapped key.
         */
        val c = coords ?: return null
        return try {
            LocationSnapshot(encrypted.userId, c.latitude, c.longitude, c.accuracy?.toFloat(), encrypted.timestamp)
        } catch (_: Exception) {
            null
        }
    }
}
