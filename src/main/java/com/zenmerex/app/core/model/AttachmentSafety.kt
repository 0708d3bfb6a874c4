/*
 * Cleans attachment names for display and checks MIME type strings.
 */
package com.zenmerex.app.core.model

object AttachmentSafety {
    /**
     * Control, C1, bracket, Unicode line-separator and bidi-control characters become underscores,
     * the result is capped at 180 characters, and a blank result becomes a default label.
     */
    fun label(value: String): String {
        val safe = value
            .map { c ->
                when {
                    c.code < 0x20 -> '_'
                    c.code in 0x7f..0x9f -> '_'
                    c == '[' || c == ']' || c == '(' || c == ')' -> '_'
                    c.code in 0x2028..0x202e -> '_'
                    c.code in 0x2066..0x2069 -> '_'
                    else -> c
                }
            }
            .joinToString("")
            .take(180)
        return safe.ifBlank { "файл" }
    }

    fun mime(value: String?): String? {
        val normalized = value?.lowercase() ?: return null
        // 129 is two 64-character parts plus the slash, the longest string the pattern can match.
        if (normalized.length > 129) return null
        return normalized.takeIf { it.matches(Regex("[a-z0-9][a-z0-9!#\$&^_.+-]{0,63}/[a-z0-9][a-z0-9!#\$&^_.+-]{0,63}")) }
    }
}
