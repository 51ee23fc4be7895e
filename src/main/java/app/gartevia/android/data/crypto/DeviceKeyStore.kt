package app.gartevia.android.data.crypto

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * This device's location-encryption identity: an X25519 private key kept in
 * EncryptedSharedPreferences. Keys replaced by a restored one are kept in a
 * retired-key list so older data can still be decrypted.
 */
class DeviceKeyStore(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Lazy, so creating the master key and opening the encrypted file happen on first use, not at
     * construction.
     */
    private val encryptedPrefs by lazy {
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            appContext,
            "device_key_store",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /** The current identity private key, generating it on first use. */
    fun identityPrivateKey(): ByteArray {
        encryptedPrefs.getString(KEY_IDENTITY, null)?.let { return it.fromBase64() }
        val generated = LocationCrypto.newIdentityPrivateKey()
        encryptedPrefs.edit { putString(KEY_IDENTITY, generated.toBase64()) }
        return generated
    }

    /**
     * Reconciles the local key with [backup]: with no local key, a valid backed-up key
     * is restored; otherwise the current key is stored in the backup unless its
     * public key is already recorded as backed up.
     */
    suspend fun syncWithBackup(backup: KeyBackup) {
        val hasLocalKey = encryptedPrefs.getString(KEY_IDENTITY, null) != null
        if (!hasLocalKey) {
            val restored = backup.retrieve()
            // Only a 32-byte key is accepted. A missing or malformed backup falls through, and a
            // fresh local key is generated and uploaded.
            if (restored != null && restored.size == 32) {
                // commit = true writes synchronously, so the key is on disk before the marker and
                // the cache reset.
                encryptedPrefs.edit(commit = true) { putString(KEY_IDENTITY, restored.toBase64()) }
                cachedDecryptionKeys = null
                // Records the restored key as already backed up, so the next sync does not upload
                // it again.
                plainPrefs.edit { putString(KEY_BACKED_UP, LocationCrypto.publicKeyFor(restored).toBase64()) }
                return
            }
        }
        val privateKey = identityPrivateKey()
        val publicKey = LocationCrypto.publicKeyFor(privateKey).toBase64()
        // The marker holds only the public key, so the unencrypted prefs never contain private
        // material.
        if (plainPrefs.getString(KEY_BACKED_UP, null) == publicKey) return
        // The marker is set only when store succeeds, so a failed upload is retried on the next
        // sync.
        if (backup.store(privateKey)) {
            plainPrefs.edit { putString(KEY_BACKED_UP, publicKey) }
        }
    }

    /** Unencrypted prefs: backup marker, device ids and reseal markers. */
    private val plainPrefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("device_ids", Context.MODE_PRIVATE)
    }

    /** The current key followed by the retired keys, each paired with its base64
     * public key. Cached until the keys change. */
    fun decryptionKeys(): List<Pair<ByteArray, String>> {
        cachedDecryptionKeys?.let { return it }
        val current = identityPrivateKey()
        val retired = encryptedPrefs.getString(KEY_RETIRED, null)
            ?.split(',')?.filter { it.isNotBlank() }?.map { it.fromBase64() }.orEmpty()
        // The current key comes first, so it is tried before any retired key.
        return (listOf(current) + retired).map { it to LocationCrypto.publicKeyFor(it).toBase64() }
            .also { cachedDecryptionKeys = it }
    }

    /**
     * Reset to null by every write that changes the identity or retired keys.
     */
    @Volatile private var cachedDecryptionKeys: List<Pair<ByteArray, String>>? = null

    /** Makes [restored] the identity key, keeps the current key in the retired list and
     * clears the backed-up marker so the next [syncWithBackup] uploads the adopted key. */
    fun adoptRestoredKey(restored: ByteArray) {
        val current = identityPrivateKey()
        if (current.contentEquals(restored)) return
        // The restored key is removed from the retired list because it becomes current. The
        // current key is appended only if absent, so the list stays free of duplicates.
        val retired = encryptedPrefs.getString(KEY_RETIRED, null)
            ?.split(',')?.filter { it.isNotBlank() }.orEmpty()
            .filterNot { it == restored.toBase64() }
            .let { if (it.contains(current.toBase64())) it else it + current.toBase64() }
        // Both values go in one synchronous edit, so the identity and retired list change
        // together.
        encryptedPrefs.edit(commit = true) {
            putString(KEY_IDENTITY, restored.toBase64())
            putString(KEY_RETIRED, retired.joinToString(","))
        }
        cachedDecryptionKeys = null
        plainPrefs.edit { remove(KEY_BACKED_UP) }
    }

    /** This device's public key. */
    fun publicKeyData(): ByteArray = LocationCrypto.publicKeyFor(identityPrivateKey())

    /** Stable random device id, stored per user. */
    fun deviceId(userId: String): String {
        // Keyed per user, so each account on this device gets its own id.
        val cacheKey = "device_id.$userId"
        plainPrefs.getString(cacheKey, null)?.let { return it }
        val generated = UUID.randomUUID().toString()
        plainPrefs.edit { putString(cacheKey, generated) }
        return generated
    }

    /**
     * True when this device's public key differs from the one last recorded as
     * broadcast for [userId]; records the current key as broadcast.
     */
    fun shouldBroadcastReseal(userId: String): Boolean {
        val userKey = "reseal_broadcast.$userId"
        val current = publicKeyData().toBase64()
        // The first call for a user always returns true.
        if (plainPrefs.getString(userKey, null) == current) return false
        plainPrefs.edit { putString(userKey, current) }
        return true
    }

    companion object {
        private const val KEY_IDENTITY = "identity_x25519_v1"
        private const val KEY_RETIRED = "retired_x25519_v1"
        private const val KEY_BACKED_UP = "blockstore_backed_up"
    }
}
