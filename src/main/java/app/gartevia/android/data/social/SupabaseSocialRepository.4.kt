package app.gartevia.android.data.social

import app.gartevia.android.data.crypto.DeviceKeyStore
import app.gartevia.android.data.crypto.toBase64
import app.gartevia.android.data.push.PushService
import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.data.supabase.SupabaseCodec
import app.gartevia.android.model.AppUser
import app.gartevia.android.model.BusinessCard
import app.gartevia.android.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseSocialRepository(
    internal val client: SupabaseClient,
    private val deviceKeyStore: DeviceKeyStore,
    private val pushService: PushService,
) : SocialRepository {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _profiles = MutableStateFlow<Map<String, UserProfile>>(emptyMap())

    private suspend fun ensureOwnProfile(me: String) {
        val text = client.rest("GET", "profiles", mapOf("id" to "eq.$me"))
        // A body that fails to decode counts as no rows, so the insert below runs and this
        // device's key becomes the profile key.
        val rows = runCatching {
            SupabaseCodec.json.decodeFromString(ListSerializer(SupabaseCodec.ProfileRow.serializer()), text)
        }.getOrDefault(emptyList())
        if (rows.isEmpty()) {
            val email = client.session?.email.orEmpty()
            // The name is the part of the email before "@" with its first letter capitalized, e.g.
            // "sam@host" gives "Sam". An empty local part or a missing session falls back to
            // "Friend".
            val name = email.substringBefore("@")
                .replaceFirstChar { it.uppercase() }
                .ifEmpty { "Friend" }
            val profile = UserProfile(AppUser(me, email, name), null, System.currentTimeMillis())
            val insert = SupabaseCodec.profileRow(profile)
                .copy(id = me, publicKey = toBase64(deviceKeyStore.publicKeyData()))
            client.rest(
                "POST",
                "profiles",
                body = SupabaseCodec.json.encodeToString(SupabaseCodec.ProfileRow.serializer(), insert),
            )
            // The inserted row already carries the current public key, so the drift check below is
            // not needed.
            return
        }
        // row exists: refresh our public key if it drifted (e.g. new keypair / new device)
        if (rows[0].publicKey != toBase64(deviceKeyStore.publicKeyData())) {
            patchOwnProfile(me, mapOf("public_key" to toBase64(deviceKeyStore.publicKeyData())))
        }
    }

    /**
     * Upserts this device's public key into `device_keys`; resolution=merge-duplicates
     * makes repeated calls idempotent.
     */
    private suspend fun registerOwnDeviceKey(me: String) {
        // The last two arguments are epoch seconds with a fractional part, e.g. 1700000000123 ms
        // becomes 1700000000.123.
        val row = SupabaseCodec.DeviceKeyRow(
            deviceKeyStore.deviceId(me),
            me,
            toBase64(deviceKeyStore.publicKeyData()),
            "android",
            System.currentTimeMillis() / 1000.0,
            System.currentTimeMillis() / 1000.0,
        )
        client.rest(
            "POST",
            "device_keys",
            body = SupabaseCodec.json.encodeToString(SupabaseCodec.DeviceKeyRow.serializer(), row),
            prefer = "resolution=merge-duplicates",
        )
    }

    /**
     * Asks contacts to reseal to our current key when the device key store reports
     * that a reseal broadcast is due.
     */
    private fun broadcastResealIfKeyChanged(me: String) {
        if (!deviceKeyStore.shouldBroadcastReseal(me)) return
        // This runs on the repository scope so the caller is not suspended. The SupervisorJob
        // keeps one failed launch from cancelling the others.
        scope.launch { pushService.requestReseal() }
    }

    /** Patches the given string fields on the own profile row. */
    private suspend fun patchOwnProfile(me: String, fields: Map<String, String>) {
        val payload = buildJsonObject {
            for ((k, v) in fields) put(k, v)
        }
        client.rest("PATCH", "profiles", mapOf("id" to "eq.$me"), payload.toString())
    }

    override suspend fun updateMyDisplayName(name: String, userId: String) {
        val me = _profiles.value[userId] ?: return
        // The cache is updated before the PATCH and is not rolled back if the request throws.
        _profiles.value += userId to me.copy(user = me.user.copy(name = name))
        val payload = buildJsonObject { put("display_name", name) }
        client.rest("PATCH", "profiles", mapOf("id" to "eq.$userId"), payload.toString())
    }

    override suspend fun updateMyCard(card: BusinessCard, userId: String) {
        val me = _profiles.value[userId] ?: return
        // An empty card is cached as null, but the PATCH still sends every field.
        _profiles.value += userId to me.copy(card = card.takeUnless { it.isEmpty() })
        val payload = buildJsonObject {
            put("job_title", card.jobTitle)
            put("company", card.company)
            put("phone", card.phone)
            put("card_email", card.email)
            put("website", card.website)
            put("address", card.address)
            put("wechat", card.wechat)
        }
        client.rest("PATCH", "profiles", mapOf("id" to "eq.$userId"), payload.toString())
    }

    override fun updateMyAvatar(base64Jpeg: String?, userId: String) {
        val me = _profiles.value[userId] ?: return
        _profiles.value += userId to me.copy(avatarB64 = base64Jpeg)
        // Fire-and-forget: runCatching swallows request failures. A null avatar is sent as JSON
        // null.
        scope.launch {
            runCatching {
                val payload = buildJsonObject { put("avatar_b64", base64Jpeg) }
                client.rest("PATCH", "profiles", mapOf("id" to "eq.$userId"), payload.toString())
            }
        }
    }
}
