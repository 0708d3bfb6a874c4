/*
 * Wraps java.util.Base64 for standard and URL-safe unpadded text. It also unwraps decrypted JSON
 * text that may carry a sentinel-flagged envelope around the real value.
 */
package com.zenmerex.app.core.crypto

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

object B64 {
    fun enc(b: ByteArray): String = java.util.Base64.getEncoder().encodeToString(b)
    /**
     * Whitespace is trimmed before decoding. Invalid input throws IllegalArgumentException, which
     * the callers in AccountScoped catch and turn into null.
     */
    fun dec(s: String): ByteArray = java.util.Base64.getDecoder().decode(s.trim())
    fun encUrl(b: ByteArray): String =
        java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    fun decUrl(s: String): ByteArray =
        java.util.Base64.getUrlDecoder().decode(s.trim().trimEnd('='))
}

private const val SERIALIZED_SENTINEL = "__happierSerializedJsonValueV1"

/** Parses text into a JsonElement, unwrapping the serialized-value sentinel wrapper.
 *  Returns null for "undefined" or unparseable text. Objects without the sentinel flag
 *  are returned unchanged. */
fun parseSerializedJson(text: String): JsonElement? {
    if (text == "undefined") return null
    val el = runCatching { HJson.parseToJsonElement(text) }.getOrNull() ?: return null
    if (el is JsonObject) {
        val flag = el[SERIALIZED_SENTINEL]?.jsonPrimitive?.booleanOrNull
        if (flag == true) {
            val type = el["type"]?.jsonPrimitive?.content
            // For example, a flagged object with type "undefined" gives JsonNull, and one with
            // value 5 gives 5. A flagged object with no value also yields JsonNull.
            return if (type == "undefined") JsonNull else (el["value"] ?: JsonNull)
        }
    }
    return el
}
