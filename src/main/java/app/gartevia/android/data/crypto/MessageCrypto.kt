package app.gartevia.android.data.crypto

import com.google.crypto.tink.subtle.ChaCha20Poly1305
import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.subtle.X25519
import java.security.GeneralSecurityException
import java.security.SecureRandom

/**
 * End-to-end message envelope. Each message gets a fresh random content key that
 * seals the plaintext (ChaCha20-Poly1305, no AAD); the content key is then wrapped once per
 * recipient using an X25519 agreement + HKDF. Both sides derive the same wrap key via Diffie-Hellman:
 *
 *   sealKey = HKDF(X25519(senderPriv, recipientPub), fixed salt, fixed info)
 *
 * so the sender can (re)open their own envelope.
 * Keys are raw X25519 32-byte values.
 */
object MessageCrypto {

    class CryptoException(message: String, cause: Throwable? = null) : Exception(message, cause)

    data class Sealed(
        val ciphertext: ByteArray,
        val wrappedKeys: Map<String, ByteArray>, // recipient profileId -> wrapped content key
        val senderPublicKey: ByteArray,          // raw X25519 public key of the sender
    )

    fun seal(
        plaintext: ByteArray,
        senderPrivateKey: ByteArray,
        recipientPublicKeys: Map<String, ByteArray>,
    ): Sealed {
        /**
         * Every call draws a new content key, so each message is sealed under its own key. Only
         * the wrapped copies tie it to recipients.
         */
        val contentKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val ciphertext = try {
            ChaCha20Poly1305(contentKey).encrypt(plaintext, null)
        } catch (e: GeneralSecurityException) {
            throw CryptoException("Failed to seal message", e)
        }

        /**
         * Keeps the iteration order of recipientPublicKeys. Recipients with a key that isn't 32
         * bytes, or whose wrap fails, are left out, so the map can hold fewer entries than
         * requested, or none.
         */
        val wrappedKeys = LinkedHashMap<String, ByteArray>()
        for ((profileId, publicKey) in recipientPublicKeys) {
            if (publicKey.size != 32) continue
            try {
                // The recipient derives the same kek from X25519(recipientPriv, senderPub), which
                // open relies on.
                val kek = keyEncryptionKey(senderPrivateKey, publicKey)
                val wrapped = ChaCha20Poly1305(kek).encrypt(contentKey, null)
                wrappedKeys[profileId] = wrapped
            } catch (e: GeneralSecurityException) {
                // A single bad recipient key shouldn't abort sends to other recipients.
                continue
            }
        }

        /**
         * Derived from the private key rather than taken as a parameter, so it always matches the
         * key used for wrapping.
         */
        val senderPublicKey = X25519.publicFromPrivate(senderPrivateKey)
        return Sealed(ciphertext, wrappedKeys, senderPublicKey)
    }

    /** Open an envelope we can read. Either side works: symmetric wrap key. */
    @Throws(CryptoException::class)
    fun open(
        ciphertext: ByteArray,
        wrappedKey: ByteArray,
        recipientPrivateKey: ByteArray,
        senderPublicKey: ByteArray,
    ): ByteArray {
        // Other key-size problems surface below as GeneralSecurityException.
        if (senderPublicKey.size != 32) throw CryptoException("Bad sender public key")
        val kek = try {
            keyEncryptionKey(recipientPrivateKey, senderPublicKey)
        } catch (e: GeneralSecurityException) {
            throw CryptoException("Key agreement failed", e)
        }
        // A wrong key pair or an altered wrappedKey fails the Poly1305 tag here, before the
        // message body is touched.
        val contentKey = try {
            ChaCha20Poly1305(kek).decrypt(wrappedKey, null)
        } catch (e: GeneralSecurityException) {
            throw CryptoException("Failed to unwrap content key", e)
        }
        return try {
            ChaCha20Poly1305(contentKey).decrypt(ciphertext, null)
        } catch (e: GeneralSecurityException) {
            throw CryptoException("Decryption failed", e)
        }
    }

    /**
     * Seals/opens files and photos with a given content key (ChaCha20-Poly1305, no AAD).
     */
    fun sealBytes(bytes: ByteArray, key: ByteArray): ByteArray =
        try {
            // The key must be 32 bytes, as from newContentKey. Other sizes fail in the constructor
            // and come out as CryptoException.
            ChaCha20Poly1305(key).encrypt(bytes, null)
        } catch (e: GeneralSecurityException) {
            throw CryptoException("Failed to seal attachment", e)
        }

    fun openBytes(ciphertext: ByteArray, key: ByteArray): ByteArray =
        try {
            ChaCha20Poly1305(key).decrypt(ciphertext, null)
        } catch (e: GeneralSecurityException) {
            throw CryptoException("Failed to open attachment", e)
        }

    /** Fresh 32-byte content key. */
    fun newContentKey(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /**
     * Salt and info are constants, so one key pair always yields the same kek. Each wrap still
     * differs by the random nonce that encrypt prepends.
     */
    private fun keyEncryptionKey(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        val shared = X25519.computeSharedSecret(privateKey, publicKey)
        return Hkdf.computeHkdf("HMACSHA256", shared, SALT, INFO, HKDF_OUTPUT_BYTES)
    }

    private const val HKDF_OUTPUT_BYTES = 32
    private val SALT: ByteArray = "friends_loc.e2ee.v1.salt".toByteArray(Charsets.UTF_8)
    private val INFO: ByteArray = "friends_loc.message-key-wrap".toByteArray(Charsets.UTF_8)
}
