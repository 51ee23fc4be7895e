/*
 * Holds one user's timestamped location ciphertext, sender public key and wrapped keys by string.
 */
package app.gartevia.android.model

data class EncryptedLocation(
    val userId: String,
    val timestamp: Long,
    val senderPublicKey: ByteArray,
    val ciphertext: ByteArray,
    val wrappedKeys: Map<String, ByteArray>
)
