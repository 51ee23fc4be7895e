@file:JvmName("LocationCryptoKt")

package app.gartevia.android.data.crypto

import java.util.Base64

/** Base64 helpers (standard alphabet, padded). */
fun ByteArray.toBase64(): String = Base64.getEncoder().encodeToString(this)
/**
 * Throws IllegalArgumentException on input that is not valid Base64.
 */
fun String.fromBase64(): ByteArray = Base64.getDecoder().decode(this)
