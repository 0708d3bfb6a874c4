/*
 * Parses and verifies signed grant tokens of the form "hg1.<payload>.<signature>", where the
 * payload is base64url JSON claims and the signature is 64 bytes. parts splits and decodes a
 * token, and grantOf checks each claim into a Grant. read returns those claims unchecked, while
 * verify adds kid key lookup, subject and item matching, expiry and the Ed25519 signature check.
 * keysOf builds the kid-to-key map that verify takes from a keys response.
 */
package com.zenmerex.app.core.grants

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object GrantTokens {
    const val PREFIX = "hg1"
    const val MAX_CHARS = 1024

    // item is "<type>:<name>"
    private val ITEM = Regex("^[a-z][a-z0-9]{0,15}:[a-z0-9][a-z0-9-]{0,47}$")
    /**
     * Requires at least one character and allows no '=' padding, so empty or padded segments are
     * rejected.
     */
    private val B64URL = Regex("^[A-Za-z0-9_-]+$")

    /**
     * keysOf recomputes this to drop any key listed under a kid that isn't its own hash prefix.
     */
    fun kid(publicKey: ByteArray): String =
        B64.encUrl(Crypto.sha256(publicKey)).take(16)

    fun isItem(item: String?): Boolean = item != null && ITEM.matches(item)

    private class Parts(val grant: Grant, val signed: ByteArray, val signature: ByteArray)

    private fun parts(token: String?): Parts? {
        // The length is checked before splitting, so oversized input is never decoded.
        if (token == null || token.length > MAX_CHARS) return null
        val seg = token.split('.')
        if (seg.size != 3 || seg[0] != PREFIX || !B64URL.matches(seg[1]) || !B64URL.matches(seg[2])) return null
        return try {
            val signature = B64.decUrl(seg[2])
            if (signature.size != 64) return null
            // Strict decoding makes malformed UTF-8 throw into the catch, which returns null
            // instead of substituting characters.
            val o = hJson.parseToJsonElement(B64.decUrl(seg[1]).decodeToString(throwOnInvalidSequence = true))
            val obj = o as? JsonObject ?: return null
            // The signed bytes are the received prefix and payload text, not re-serialized JSON,
            // so the signature covers exactly what was sent.
            Parts(grantOf(obj) ?: return null, "${seg[0]}.${seg[1]}".encodeToByteArray(), signature)
        } catch (_: Throwable) {
            null
        }
    }

    private fun grantOf(o: JsonObject): Grant? {
        if (whole(o["v"]) != 1L) return null
        val kid = getStr(o["kid"])?.takeIf { it.isNotEmpty() } ?: return null
        val sub = getStr(o["sub"])?.takeIf { it.isNotEmpty() && it.length <= 128 } ?: return null
        val item = getStr(o["item"])?.takeIf { isItem(it) } ?: return null
        val at = whole(o["at"])?.takeIf { it >= 0 } ?: return null
        val why = getStr(o["why"])?.takeIf { it.isNotEmpty() && it.length <= 64 } ?: return null
        val basis = getStr(o["basis"])?.takeIf { it == "relay" || it == "self" } ?: return null
        // a present exp must be an integer; without one the grant doesn't expire
        val exp = if (o.containsKey("exp")) whole(o["exp"]) ?: return null else null
        return Grant(kid, sub, item, at, why, basis, exp)
    }

    /**
     * Only unquoted integers pass: at 5 gives 5, while "5" and 5.0 give null.
     */
    private fun whole(e: JsonElement?): Long? {
        val p = e as? JsonPrimitive ?: return null
        if (p.isString) return null
        return p.content.toLongOrNull()
    }

    /** Decode the claims without verifying. */
    fun read(token: String?): Grant? = parts(token)?.grant

    /**
     * Verify: signature, the key binding, and the subject/item binding the
     * caller checks against. [keys] is public keys by kid. A timed grant with exp <= [now] is denied.
     */
    fun verify(token: String?, keys: Map<String, ByteArray>, sub: String? = null, item: String? = null, now: Long): Grant? {
        val p = parts(token) ?: return null
        // A missing kid or a key that is not 32 bytes denies the grant before any signature work.
        val key = keys[p.grant.kid]?.takeIf { it.size == 32 } ?: return null
        if (sub != null && p.grant.sub != sub) return null
        if (item != null && p.grant.item != item) return null

        // timed grant: denied once exp <= now
        p.grant.exp?.let { if (it <= now) return null }

        // The signature is checked last. With exp 100 and now 100, the grant was already denied
        // above.
        return p.grant.takeIf { Crypto.ed25519Verify(key, p.signed, p.signature) }
    }

    /** {kid: publicKey} for each listed 32-byte key whose kid matches it. */
    fun keysOf(response: JsonElement?): Map<String, ByteArray> {
        val arr = getArr(get(response, "keys")) ?: return emptyMap()
        return arr.mapNotNull { e ->
            val kid = getStr(get(e, "kid")) ?: return@mapNotNull null
            val pub = getStr(get(e, "publicKey")) ?: return@mapNotNull null
            val d = runCatching { B64.decUrl(pub) }.getOrNull() ?: return@mapNotNull null
            if (d.size != 32 || GrantTokens.kid(d) != kid) return@mapNotNull null
            kid to d
        }.toMap()
    }
}
