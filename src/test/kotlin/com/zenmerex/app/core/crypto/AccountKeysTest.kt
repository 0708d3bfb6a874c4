/*
 * Tests the account's key handling. The recovery key's text form must parse back to bytes that
 * sign an Ed25519 challenge. The machine key derived from the secret must seal and open data keys
 * only for its own account. Content signatures must verify only under the content public key.
 */
package com.zenmerex.app.core.crypto

import com.zenmerex.app.core.auth.SecretKeyFormat
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AccountKeysTest {
    /**
     * Fixed bytes, so every run derives the same keys.
     */
    private val secret = ByteArray(32) { (it * 7 + 3).toByte() }

    @Test
    fun recoveryKeySignsAChallengeTheServerCanCheck() {
        // Lowercase with spaces instead of dashes, so the parser is shown to accept a loosely
        // typed key.
        val typed = SecretKeyFormat.format(secret).lowercase().replace('-', ' ')
        val parsed = assertNotNull(SecretKeyFormat.parse(typed))
        val challenge = Crypto.randomBytes(32)
        val signature = Crypto.ed25519Sign(parsed, challenge)
        val publicKey = Crypto.ed25519PublicKey(secret)
        assertTrue(Crypto.ed25519Verify(publicKey, challenge, signature))
        // Changing one byte of the challenge or of the signature, or using another key, must each
        // fail verification.
        assertFalse(Crypto.ed25519Verify(publicKey, challenge.copyOf().also { it[5] = (it[5] + 1).toByte() }, signature))
        assertFalse(Crypto.ed25519Verify(publicKey, challenge, signature.copyOf().also { it[40] = (it[40] + 1).toByte() }))
        assertFalse(Crypto.ed25519Verify(Crypto.ed25519PublicKey(Crypto.randomBytes(32)), challenge, signature))
    }

    @Test
    fun dataKeyEnvelopeOpensOnlyForItsAccount() {
        val keys = AccountKeys(AccountKeys.machineKeyFromSecret(secret))
        // The same recovery key always gives the same account keys.
        assertContentEquals(keys.contentPublicKey, AccountKeys(AccountKeys.machineKeyFromSecret(secret)).contentPublicKey)
        val dataKey = Crypto.randomBytes(32)
        val envelope = keys.sealDataKey(dataKey)
        assertContentEquals(dataKey, keys.openDataKey(envelope))
        val other = AccountKeys(AccountKeys.machineKeyFromSecret(Crypto.randomBytes(32)))
        // Another account's keys, a changed last byte and text that is not Base64 all make
        // openDataKey return null rather than throw.
        assertNull(other.openDataKey(envelope))
        val raw = B64.dec(envelope).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertNull(keys.openDataKey(B64.enc(raw)))
        assertNull(keys.openDataKey("not base64 !"))
    }

    @Test
    fun contentSignatureChecksAgainstTheContentPublicKey() {
        val keys = AccountKeys(AccountKeys.machineKeyFromSecret(secret))
        val text = "roster\nchat-1\nalice\nbob".encodeToByteArray()
        val sig = Crypto.contentSign(keys.machineKey, text)
        assertTrue(Crypto.contentVerify(keys.contentPublicKey, text, sig))
        // An extra zero byte on the text, or a different account's content key, fails
        // verification.
        assertFalse(Crypto.contentVerify(keys.contentPublicKey, text + 0, sig))
        assertFalse(Crypto.contentVerify(AccountKeys(Crypto.randomBytes(32)).contentPublicKey, text, sig))
        // A content signature is not an identity signature and the other way round.
        assertFalse(Crypto.ed25519Verify(Crypto.ed25519PublicKey(secret), text, sig))
    }
}
