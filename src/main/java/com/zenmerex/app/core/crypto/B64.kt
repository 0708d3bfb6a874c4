package com.zenmerex.app.core.crypto

object B64 {
    fun enc(b: ByteArray): String = java.util.Base64.getEncoder().encodeToString(b)
    /**
     * Surrounding whitespace is trimmed. Any other invalid input throws IllegalArgumentException.
     */
    fun dec(s: String): ByteArray = java.util.Base64.getDecoder().decode(s.trim())
    fun encUrl(b: ByteArray): String =
        java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    fun decUrl(s: String): ByteArray =
        java.util.Base64.getUrlDecoder().decode(s.trim().trimEnd('='))
}
