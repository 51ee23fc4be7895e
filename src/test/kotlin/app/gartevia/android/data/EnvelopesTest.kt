/*
 * Checks three sealing schemes against freshly made identity keys. The first covers a recovery
 * code: its text form, how it is parsed, and sealing a private key under it. The other two seal a
 * location and raw message bytes for Bob, and show that Eve's key cannot open them.
 */
package app.gartevia.android.data

import app.gartevia.android.data.crypto.LocationCrypto
import app.gartevia.android.data.crypto.MessageCrypto
import app.gartevia.android.data.crypto.RecoveryCode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class EnvelopesTest {
    /**
     * Each test instance gets three independent identity private keys: Alice sends, Bob receives
     * and Eve is the outsider.
     */
    private val alice = LocationCrypto.newIdentityPrivateKey()
    private val bob = LocationCrypto.newIdentityPrivateKey()
    private val eve = LocationCrypto.newIdentityPrivateKey()

    @Test
    fun recoveryCodeRoundTripsAndAWrongCodeIsRefused() {
        val secret = RecoveryCode.newSecret()
        val code = RecoveryCode.format(secret)
        assertEquals(29, code.length)
        // Parsing accepts lowercase letters and spaces in place of hyphens, and still returns the
        // original secret bytes.
        assertArrayEquals(secret, RecoveryCode.parse(code.lowercase().replace("-", " ")))
        // A code one character short is rejected with null rather than an exception.
        assertNull(RecoveryCode.parse(code.dropLast(1)))

        val public = LocationCrypto.publicKeyFor(alice)
        val sealed = RecoveryCode.seal(alice, public, secret, "user-a")
        assertArrayEquals(alice, RecoveryCode.open(sealed, public, secret, "user-a"))
        // A wrong secret gives null here, while the location and message open calls below throw
        // instead.
        assertNull(RecoveryCode.open(sealed, public, RecoveryCode.newSecret(), "user-a"))
    }

    @Test
    fun locationIsSealedForItsRecipientOnly() {
        val here = LocationCrypto.Coordinates(31.23, 121.47)
        val sealed = LocationCrypto.seal(here, alice, mapOf("bob" to LocationCrypto.publicKeyFor(bob)))
        val opened = LocationCrypto.open(sealed.ciphertext, sealed.wrappedKeys.getValue("bob"), bob, sealed.senderPublicKey)
        assertEquals(here, opened)
        assertThrows(LocationCrypto.CryptoException::class.java) {
            LocationCrypto.open(sealed.ciphertext, sealed.wrappedKeys.getValue("bob"), eve, sealed.senderPublicKey)
        }
    }

    @Test
    fun messageIsSealedForItsRecipientOnly() {
        val sealed = MessageCrypto.seal("hi".toByteArray(), alice, mapOf("bob" to LocationCrypto.publicKeyFor(bob)))
        val opened = MessageCrypto.open(sealed.ciphertext, sealed.wrappedKeys.getValue("bob"), bob, sealed.senderPublicKey)
        assertEquals("hi", String(opened))
        assertThrows(MessageCrypto.CryptoException::class.java) {
            MessageCrypto.open(sealed.ciphertext, sealed.wrappedKeys.getValue("bob"), eve, sealed.senderPublicKey)
        }
    }
}
