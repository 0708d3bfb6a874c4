/*
 * Checks the two content ciphers and the account-scoped blob format. Each must decrypt to exactly
 * the JSON value it encrypted. Each must return null for a wrong key, a changed byte or a wrong
 * header byte.
 */
package com.zenmerex.app.core.crypto

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertNotEquals
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ContentCipherTest {
    private val value = buildJsonObject { put("text", "привет"); put("n", 3) }

    /**
     * Decodes the text, adds one to the byte at position at, and encodes again, so exactly one
     * byte differs.
     */
    private fun tamper(b64: String, at: Int): String =
        B64.enc(B64.dec(b64).also { it[at] = (it[at] + 1).toByte() })

    @Test
    fun secretBoxOpensWhatItSealedAndNothingElse() {
        val key = Crypto.randomBytes(32)
        val cipher = ContentCipher.SecretBox(key)
        val sealed = cipher.encrypt(value)
        assertEquals(value, cipher.decrypt(sealed))
        // A fresh nonce each time: the same value never seals to the same text.
        assertNotEquals(sealed, cipher.encrypt(value))
        assertNull(ContentCipher.SecretBox(Crypto.randomBytes(32)).decrypt(sealed))
        // A change at either of two positions must make decrypt return null.
        assertNull(cipher.decrypt(tamper(sealed, 30)))
        assertNull(cipher.decrypt(tamper(sealed, 3)))
    }

    @Test
    fun aesOpensWhatItSealedAndNothingElse() {
        val key = Crypto.randomBytes(32)
        val cipher = ContentCipher.Aes(key)
        val sealed = cipher.encrypt(value)
        // The first byte of an Aes blob is 0, and decrypt refuses any other value there.
        assertEquals(0, B64.dec(sealed)[0].toInt())
        assertEquals(value, cipher.decrypt(sealed))
        assertNull(ContentCipher.Aes(Crypto.randomBytes(32)).decrypt(sealed))
        assertNull(cipher.decrypt(tamper(sealed, 20)))
        // Version byte other than 0.
        assertNull(cipher.decrypt(tamper(sealed, 0)))
    }

    @Test
    fun accountScopedBlobsAreBoundToKeyAndKind() {
        val machineKey = Crypto.randomBytes(32)
        val kind = AccountScoped.KIND_PLAN_ITEM
        val blob = AccountScoped.seal(value, machineKey, kind)
        val raw = B64.dec(blob)
        // Account-scoped blobs start with 0xA1 and then the kind. open checks both the key and the
        // kind, so a plan item does not open as an inbox item.
        assertEquals(0xA1, raw[0].toInt() and 0xff)
        assertEquals(kind, raw[1].toInt())
        assertEquals(value, AccountScoped.open(blob, machineKey, kind))
        assertNull(AccountScoped.open(blob, Crypto.randomBytes(32), kind))
        assertNull(AccountScoped.open(blob, machineKey, AccountScoped.KIND_INBOX_ITEM))
        assertNull(AccountScoped.open(tamper(blob, raw.size - 1), machineKey, kind))
        // The serialized-value wrapper is unwrapped on open.
        val wrapped = buildJsonObject {
            put("__happierSerializedJsonValueV1", true); put("type", "value"); put("value", JsonPrimitive(5))
        }
        // A wrapped value opens to its inner value, and the "undefined" form opens to JsonNull.
        assertEquals(JsonPrimitive(5), AccountScoped.open(AccountScoped.seal(wrapped, machineKey, kind), machineKey, kind))
        val undefined = buildJsonObject { put("__happierSerializedJsonValueV1", true); put("type", "undefined") }
        assertEquals(JsonNull, AccountScoped.open(AccountScoped.seal(undefined, machineKey, kind), machineKey, kind))
    }
}
