package app.gartevia.android.data.crypto

import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.data.supabase.SupabaseCodec
import java.security.InvalidKeyException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Server-held, recovery-code-sealed backup of the per-device private key that
 * unlocks the encrypted chat history.
 *
 * The seal only unwraps with the raw recovery code. This store only moves
 * bytes to and from `key_backups`; sealing and opening is [RecoveryCode]'s job.
 */
class ChatHistoryBackup(
    private val client: SupabaseClient,
    private val keys: DeviceKeyStore,
    private val keyBackup: KeyBackup,
) {
    @Serializable
    data class Row(
        @SerialName("user_id") val userId: String,
        val version: Int = 1,
        @SerialName("public_key") val publicKey: String,
        val salt: String,
        val nonce: String,
        val ciphertext: String,
        @SerialName("updated_at") val updatedAt: Double? = null,
    )

    /** Unix-millis of the last backup, or null when none exists (yet). */
    suspend fun lastBackupAt(userId: String): Long? {
        val row = fetch(userId) ?: return null
        /**
         * updatedAt is stored as fractional seconds, e.g. 12.345 becomes 12345 ms.
         */
        return row.updatedAt?.let { (it * 1000).toLong() }
    }

    /** A seal built but not yet stored — the caller shows [code] first. */
    class Pending internal constructor(
        val code: String,
        internal val row: Row,
    )

    /**
     * Build (don't send) a backup sealed to this device's current private
     * key. [upload] stores it separately.
     */
    fun prepare(userId: String): Pending {
        val code = RecoveryCode.newSecret()
        val priv = keys.identityPrivateKey()
        val pub = LocationCrypto.publicKeyFor(priv)
        val sealed = RecoveryCode.seal(priv, pub, code, userId)
        val formatted = RecoveryCode.format(code)
        /**
         * Only the formatted copy of the code leaves this method; the raw secret is zeroed once
         * the seal and its display form exist.
         */
        code.fill(0)
        return Pending(
            code = formatted,
            row = Row(
                userId = userId,
                publicKey = pub.toBase64(),
                salt = sealed.salt.toBase64(),
                nonce = sealed.nonce.toBase64(),
                ciphertext = sealed.ciphertext.toBase64(),
                updatedAt = System.currentTimeMillis() / 1_000.0,
            ),
        )
    }

    /** Store a [prepare]d backup, replacing any previous one. */
    suspend fun upload(pending: Pending) {
        val body = SupabaseCodec.json.encodeToString(Row.serializer(), pending.row)
        client.rest(
            method = "POST",
            path = "key_backups",
            body = body,
            prefer = "resolution=merge-duplicates",
        )
    }

    enum class RestoreResult {
        /** Key recovered and adopted. */
        Restored,

        /** This device already holds the backup's key. */
        AlreadyThisKey,

        /** No backup exists for this account. */
        NoBackup,

        /** Wrong recovery code (the seal did not open). */
        WrongCode,

        /** The entered string is not a recovery code at all. */
        InvalidCode,
    }

    /**
     * Recover the backed-up key on this device, adopt it, then sync the
     * local history key with the backup.
     */
    @Throws(InvalidKeyException::class)
    suspend fun restore(userId: String, code: String): RestoreResult {
        // Parsed outside the try, so an unreadable code returns before there is any secret to
        // wipe.
        val parsed = RecoveryCode.parse(code) ?: return RestoreResult.InvalidCode
        return try {
            val row = fetch(userId) ?: return RestoreResult.NoBackup
            val backupPub = row.publicKey.fromBase64()
            val sealed = RecoveryCode.Sealed(
                salt = row.salt.fromBase64(),
                nonce = row.nonce.fromBase64(),
                ciphertext = row.ciphertext.fromBase64(),
            )
            val recovered = RecoveryCode.open(sealed, backupPub, parsed, userId)
                ?: return RestoreResult.WrongCode
            // Same key as the device already holds: nothing is adopted or synced, and the existing
            // history key stays untouched.
            if (recovered.contentEquals(keys.identityPrivateKey())) {
                return RestoreResult.AlreadyThisKey
            }
            keys.adoptRestoredKey(recovered)

            // Best effort: a failed sync must not mask the restore that
            // already succeeded — the key is adopted either way.
            runCatching { keys.syncWithBackup(keyBackup) }

            RestoreResult.Restored
        } finally {
            // Wipe the parsed secret on every exit path, including throws.
            parsed.fill(0)
        }
    }

    private suspend fun fetch(userId: String): Row? {
        val body = client.rest(
            method = "GET",
            path = "key_backups",
            query = mapOf("user_id" to "eq.$userId", "select" to "*"),
            body = null,
            prefer = null,
            true,
        )
        // An empty result list means no backup, so fetch returns null.
        return SupabaseCodec.json.decodeFromString(
            ListSerializer(Row.serializer()),
            body,
        ).firstOrNull()
    }
}
