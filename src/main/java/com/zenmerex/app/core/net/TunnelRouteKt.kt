@file:JvmName("TunnelRouteKt")

package com.zenmerex.app.core.net

import java.net.URI

import kotlin.io.encoding.Base64

/** Standard base64; padding is optional when decoding. */
internal val BASE64 = Base64.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL)

private const val HEX = "0123456789ABCDEF"

/**
 * `application/x-www-form-urlencoded` encoding of [s] over its UTF-8 bytes: ASCII letters, digits
 * and `. - * _` are kept, space becomes `+`, every other byte becomes `%XX`.
 */
fun formEncode(s: String): String = buildString {
    for (b in s.encodeToByteArray()) {
        // Bytes are signed, so masking maps, for example, -61 to 0xC3 so that it can index HEX.
        val c = b.toInt() and 0xff
        val unreserved = c in 'a'.code..'z'.code || c in 'A'.code..'Z'.code ||
            c in '0'.code..'9'.code || c.toChar() in ".-*_"
        if (unreserved) append(c.toChar())
        else if (c == ' '.code) append('+')
        else { append('%'); append(HEX[c shr 4]); append(HEX[c and 0xf]) }
    }
}

/**
 * Parse a `application/x-www-form-urlencoded` value (the subset our `zenmerex://node` links use):
 * `+` is space and `%XX` escapes decode to UTF-8. A payload with neither is returned unchanged (fast
 * path). Invalid escapes throw; [TunnelRoute.parse]'s `runCatching` turns that into a null.
 */
@JvmName("formEncodeOf") fun String.formEncode(): String = formEncode(this)
@JvmName("formDecodeOf") fun String.formDecode(): String = formDecode(this)

fun formDecode(s: String): String {
    // Without '%' or '+' there is nothing to decode.
    if ('%' !in s && '+' !in s) return s
    val out = StringBuilder()
    val bytes = ArrayList<Byte>()
    var i = 0
    while (i < s.length) {
        val ch = s[i]
        if (ch == '%') {
            // Collect a run of consecutive escapes so multi-byte UTF-8 sequences decode together.
            while (i < s.length && s[i] == '%') {
                // Both hex digits must be present, so a trailing "%4" throws.
                require(i + 2 < s.length) { "Incomplete escape at $i" }
                val hi = s[i + 1].digitToIntOrNull(16)
                val lo = s[i + 2].digitToIntOrNull(16)
                require(hi != null && lo != null) { "Bad escape at $i" }
                // Hex digits of either case are accepted, so "%c3" equals "%C3".
                bytes.add((hi * 16 + lo).toByte())
                i += 3
            }
            // Decoding the whole run at once turns "%C3%A9" into one "é" rather than two separate
            // bytes.
            out.append(bytes.toByteArray().decodeToString())
            bytes.clear()
        } else {
            out.append(if (ch == '+') ' ' else ch)
            i++
        }
    }
    return out.toString()
}

/** The lowercased host of a URL, or "" if absent or unparsable. */
fun hostOf(url: String): String =
    runCatching { URI(url).host?.lowercase() }.getOrNull().orEmpty()
