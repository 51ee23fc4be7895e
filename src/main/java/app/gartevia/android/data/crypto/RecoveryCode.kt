package app.gartevia.android.data.crypto

import com.google.crypto.tink.subtle.ChaCha20Poly1305
import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.subtle.X25519
import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.SecureRandom

/**
 * Account key recovery.
 *
 * The user holds a 24-character recovery code. It encodes 15 random secret bytes as
 * 24 Crockford base32 symbols grouped 4-4-4-4-4-4, without checksum.
 *
 * The wrapped account private key is a single ChaCha20-Poly1305 box:
 *   blob = nonce(12) ‖ ciphertext ‖ tag(16)
 *   key  = HKDF-SHA256(ikm = secret, salt = wrapSalt, info = "friends_loc.recovery.v1|" ‖ userId, 32)
 *   aad  = recovery public key (raw)
 *
 * Every unwrap is pinned to a public key supplied by the caller: the unwrapped private key
 * must produce exactly that public key.
 */
object RecoveryCode {
    /** Crockford base32: digits + A–Z without I, L, O, U. */
    const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    /**
     * 15 bytes is 120 bits, exactly 24 symbols of 5 bits. No padding bits exist, so every
     * 24-symbol string maps to one secret.
     */
    private const val SECRET_BYTES = 15
    private const val CODE_CHARS = 24 // ceil(15 * 8 / 5)
    private const val INFO_PREFIX = "friends_loc.recovery.v1|"

    /** Fresh random 15-byte secret for one recovery code. */
    fun newSecret(): ByteArray =
        ByteArray(SECRET_BYTES).also { SecureRandom().nextBytes(it) }

    /** Format a 15-byte secret as the displayed 24-character code. */
    fun format(secret: ByteArray): String {
        require(secret.size == SECRET_BYTES)
        var n = BigInteger(1, secret) // unsigned big-endian
        val chars = CharArray(CODE_CHARS)
        for (i in CODE_CHARS - 1 downTo 0) {
            // Fills from the right, so chars[23] takes the lowest 5 bits. Leading zero bits become
            // '0', so the result is always 24 chars, shown as six groups: 29 characters with five
            // dashes.
            chars[i] = ALPHABET[n.and(BigInteger.valueOf(31)).toInt()]
            n = n.shiftRight(5)
        }
        // To 4-char groups for display; the grouping itself carries no meaning.
        return String(chars).chunked(4).joinToString("-")
    }

    /**
     * Parse a typed recovery code back to its 15-byte secret; tolerant of spaces/dashes and
     * Crockford aliases (I,L→1, O→0). Null if it can't be a valid code.
     */
    fun parse(input: String): ByteArray? {
        // Lowercase is uppercased and anything outside A–Z/0–9 is dropped before the length check,
        // so dashes and spaces never count.
        var s = input.uppercase()
            .filter { it in 'A'..'Z' || it in '0'..'9' }
            .replace('O', '0').replace('I', '1').replace('L', '1')
        if (s.length != CODE_CHARS) return null
        // U survives the filter but isn't in the alphabet, so it makes the code invalid.
        if (s.any { it !in ALPHABET }) return null
        var n = BigInteger.ZERO
        // Inverse of format: most significant symbol first, 5 bits each, at most 120 bits in all.
        for (c in s) n = n.shiftLeft(5).or(BigInteger.valueOf(ALPHABET.indexOf(c).toLong()))
        // `toByteArray` may return more than 15 bytes (sign byte or an oversized value);
        // keep the low 15 bytes and left-pad shorter results with zeros.
        val out = n.toByteArray()
        val buf = ByteArray(SECRET_BYTES)
        // A secret whose top bit is set yields 16 bytes with a leading zero sign byte, which is
        // cut off. One starting with zero bytes yields fewer than 15 and is left-padded.
        val src = if (out.size > SECRET_BYTES) out.copyOfRange(out.size - SECRET_BYTES, out.size) else out
        System.arraycopy(src, 0, buf, SECRET_BYTES - src.size, src.size)
        return buf
    }

    /**
     * userId goes into info, so the same secret and salt give a different key for each account.
     */
    fun deriveKey(secret: ByteArray, salt: ByteArray, userId: String): ByteArray =
        Hkdf.computeHkdf(
            "HMACSHA256",
            secret,
            salt,
            (INFO_PREFIX + userId).toByteArray(Charsets.UTF_8),
            32,
        )

    /** Wrap the account private key (32 bytes) under the recovery secret. */
    fun seal(
        privateKey: ByteArray,
        publicKey: ByteArray, // raw 32-byte X25519 public (also the AEAD AAD)
        secret: ByteArray,
        userId: String,
    ): Sealed {
        // A fresh salt for each seal. It must be stored with the blob, because open derives the
        // key from it.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val key = deriveKey(secret, salt, userId)
        // With the public key as AAD, opening against any other public key fails the tag.
        val blob = ChaCha20Poly1305(key).encrypt(privateKey, publicKey) // = nonce ‖ ciphertext ‖ tag
        // The first 12 bytes are the nonce. The rest keeps the 16-byte tag attached.
        return Sealed(salt, blob.copyOfRange(0, 12), blob.copyOfRange(12, blob.size))
    }

    /**
     * Unwrap the private key, or null when the code is wrong, the blob is tampered with, or
     * the unwrapped key doesn't match the expected public key. All these cases give the
     * same null result.
     */
    @Throws(InvalidKeyException::class)
    fun open(sealed: Sealed, publicKey: ByteArray, secret: ByteArray, userId: String): ByteArray? {
        val key = deriveKey(secret, sealed.salt, userId)
        val blob = sealed.nonce + sealed.ciphertext // nonce ‖ ciphertext ‖ tag
        // Any decrypt failure becomes null: wrong code, userId, salt or public key, or altered
        // bytes.
        val privateKey = runCatching {
            ChaCha20Poly1305(key).decrypt(blob, publicKey)
        }.getOrNull() ?: return null
        if (privateKey.size != 32) return null
        // The key must be a real X25519 private key for exactly the public key the caller passed.
        return if (X25519.publicFromPrivate(privateKey).contentEquals(publicKey)) privateKey else null
    }

    class Sealed(
        val salt: ByteArray,
        val nonce: ByteArray,
        val ciphertext: ByteArray, // ciphertext ‖ tag
    )
}
