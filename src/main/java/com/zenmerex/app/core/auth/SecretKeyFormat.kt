package com.zenmerex.app.core.auth

import com.zenmerex.app.core.crypto.B64

/**
 * Formats and parses the secret key.
 *
 * Display renders the bytes as unpadded base32 grouped in 5-char blocks; typing
 * tolerates any case, separators, and the confusable digits 0/O, 1/I, 8/B and 9/G.
 */
object SecretKeyFormat {

    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /** Grouped base32 for [bytes]: "XXXXX-XXXXX-…". */
    fun format(bytes: ByteArray): String {
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            // High bits may shift out of the Int. Only the low 12 bits are ever read, so this does
            // no harm.
            buffer = buffer shl 8 or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                out.append(ALPHABET[(buffer shr bits) and 0x1F])
            }
        }
        // Leftover bits are zero-padded on the right; 32 bytes are 256 bits, so 51 full characters
        // plus one padded character make 52, shown in 11 groups.
        if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 0x1F])
        return out.toString().chunked(5).joinToString("-")
    }

    /** Parse a user-typed key. Tries base32 first, then a url-safe Base64 fallback.
     *  Returns null unless the result is exactly 32 bytes. */
    fun parse(input: String): ByteArray? {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return null
        // A base32 result of the wrong length falls through to the Base64 attempt instead of
        // failing.
        fromBase32(trimmed)?.let { if (it.size == 32) return it }
        val b64 = runCatching { B64.decUrl(trimmed) }.getOrNull()
        if (b64 != null && b64.size == 32) return b64
        return null
    }

    private fun fromBase32(input: String): ByteArray? {
        // Digits 0, 1, 8 and 9 are outside the alphabet, so they are mapped to their look-alike
        // letters before anything is filtered out.
        val normalized = input.uppercase()
            .replace('0', 'O')
            .replace('1', 'I')
            .replace('8', 'B')
            .replace('9', 'G')
            .filter { it in 'A'..'Z' || it in '2'..'7' }
        if (normalized.isEmpty()) return null
        val out = mutableListOf<Byte>()
        var buffer = 0
        var bits = 0
        for (c in normalized) {
            val v = ALPHABET.indexOf(c)
            if (v < 0) return null
            buffer = (buffer shl 5) or v
            bits += 5
            // Leftover bits that do not fill a byte are dropped, so 52 characters (260 bits) give
            // 32 bytes.
            if (bits >= 8) {
                bits -= 8
                out.add(((buffer shr bits) and 0xFF).toByte())
            }
            // Only the low bits still pending are needed; keep the buffer small.
            buffer = buffer and 0xFFF
        }
        return out.toByteArray()
    }
}
