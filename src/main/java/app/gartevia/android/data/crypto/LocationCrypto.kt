package app.gartevia.android.data.crypto

import com.google.crypto.tink.subtle.ChaCha20Poly1305
import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.subtle.X25519
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * End-to-end encryption for the location payload, using X25519 + HKDF-SHA256 +
 * ChaCha20-Poly1305 (Tink):
 *   key agreement:  X25519
 *   key derivation: HKDF-SHA256(salt "friends_loc.e2ee.v1.salt",
 *                               info "friends_loc.location-key-wrap", 32 bytes)
 *   content:        ChaCha20-Poly1305(random per-payload key) of JSON{latitude,longitude,accuracy}
 *   wrapping:       the content key encrypted to the shared KEK, once per recipient
 *   sender public key shipped beside the ciphertext (wrapped keys keyed by recipient)
 */
object LocationCrypto {

    /**
     * Wraps the library's GeneralSecurityException so callers of seal and open only need to handle
     * one checked failure type.
     */
    class CryptoException(message: String, cause: Throwable? = null) : Exception(message, cause)

    @Serializable
    data class Coordinates(
        val latitude: Double,
        val longitude: Double,
        val accuracy: Double? = null,
    )

    /** Result of [seal]. */
    data class Sealed(
        val ciphertext: ByteArray,
        /** recipient -> wrapped content key */
        val wrappedKeys: Map<String, ByteArray>,
        val senderPublicKey: ByteArray,
    )

    // Domain-separation parameters for the HKDF key derivation.
    private val SALT = "friends_loc.e2ee.v1.salt".toByteArray(Charsets.UTF_8)
    private val INFO = "friends_loc.location-key-wrap".toByteArray(Charsets.UTF_8)
    /**
     * 32 bytes is the ChaCha20-Poly1305 key size, so the derived value can be used directly as a
     * key-encryption key.
     */
    private const val HKDF_OUTPUT_BYTES = 32

    /**
     * Extra JSON fields in a decrypted payload are ignored rather than rejected.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun newIdentityPrivateKey(): ByteArray = X25519.generatePrivateKey()

    fun publicKeyFor(privateKey: ByteArray): ByteArray = X25519.publicFromPrivate(privateKey)

    /**
     * Seals [coordinates] for [recipientPublicKeys]: recipient -> raw X25519 public
     * key. Recipients whose key isn't exactly 32 bytes are skipped rather than
     * failing the whole payload.
     */
    fun seal(
        coordinates: Coordinates,
        senderPrivateKey: ByteArray,
        recipientPublicKeys: Map<String, ByteArray>,
    ): Sealed {
        // A fresh content key per call; the coordinates are encrypted once and only this key is
        // wrapped per recipient.
        val contentKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val plaintext = json.encodeToString(Coordinates.serializer(), coordinates).toByteArray(Charsets.UTF_8)
        val ciphertext = try {
            ChaCha20Poly1305(contentKey).encrypt(plaintext, null)
        } catch (e: GeneralSecurityException) {
            throw CryptoException("Failed to seal coordinates", e)
        }

        val wrappedKeys = buildMap {
            for ((uid, publicKey) in recipientPublicKeys) {
                // A skipped recipient is simply absent from wrappedKeys, and an empty map still
                // yields a ciphertext.
                if (publicKey.size != 32) continue // skip malformed keys
                try {
                    val kek = keyEncryptionKey(senderPrivateKey, publicKey)
                    // Each wrapped key is the 12-byte nonce, the 32-byte key and the 16-byte tag,
                    // so 60 bytes in total.
                    put(uid, ChaCha20Poly1305(kek).encrypt(contentKey, null))
                } catch (e: GeneralSecurityException) {
                    // Skip an individual recipient we couldn't wrap for rather
                    // than failing the whole payload.
                }
            }
        }
        return Sealed(
            ciphertext = ciphertext,
            wrappedKeys = wrappedKeys,
            senderPublicKey = X25519.publicFromPrivate(senderPrivateKey),
        )
    }

    /** Opens a sealed payload for the recipient matching [recipientPrivateKey]. */
    fun open(
        ciphertext: ByteArray,
        wrappedKey: ByteArray,
        recipientPrivateKey: ByteArray,
        senderPublicKey: ByteArray,
    ): Coordinates {
        if (senderPublicKey.size != 32) throw CryptoException("Bad sender public key")

        val kek = try {
            // X25519 is symmetric: recipient private with sender public gives the same KEK the
            // sender derived, provided SALT and INFO match.
            keyEncryptionKey(recipientPrivateKey, senderPublicKey)
        } catch (e: GeneralSecurityException) {
            throw CryptoException("Key agreement failed", e)
        }

        val contentKey = try {
            // A wrong recipient key or a mismatched sender key fails authentication here.
            ChaCha20Poly1305(kek).decrypt(wrappedKey, null)
        } catch (e: GeneralSecurityException) {
            throw CryptoException("Failed to unwrap content key", e)
        }

        val plaintext = try {
            ChaCha20Poly1305(contentKey).decrypt(ciphertext, null)
        } catch (e: GeneralSecurityException) {
            throw CryptoException("Decryption failed", e)
        }
        // Malformed JSON throws the serializer's exception, not CryptoException.
        return json.decodeFromString(Coordinates.serializer(), plaintext.toString(Charsets.UTF_8))
    }

    private fun keyEncryptionKey(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        val sharedSecret = X25519.computeSharedSecret(privateKey, publicKey)
        return Hkdf.computeHkdf("HMACSHA256", sharedSecret, SALT, INFO, HKDF_OUTPUT_BYTES)
    }
}

/** Base64 helpers (standard alphabet, padded). */
fun ByteArray.toBase64(): String = Base64.getEncoder().encodeToString(this)
/**
 * Throws IllegalArgumentException on input that is not valid Base64.
 */
fun String.fromBase64(): ByteArray = Base64.getDecoder().decode(this)
