package com.zenmerex.desktop.lock

import com.sun.jna.platform.win32.Guid
import java.security.MessageDigest

/**
 * IIDs for WinRT types: a version 5 UUID over a type signature and a fixed
 * namespace.
 */
internal object WinRtIid {

    // Namespace bytes hashed in front of the signature.
    private val NAMESPACE = byteArrayOf(
        0x11, 0xf4.toByte(), 0x7a, 0xd5.toByte(), 0x7b, 0x73, 0x42, 0xc0.toByte(),
        0xab.toByte(), 0xae.toByte(), 0x87.toByte(), 0x8b.toByte(), 0x1e, 0x16, 0xad.toByte(), 0xee.toByte(),
    )

    /** The IID for [signature] as text, without braces. */
    fun text(signature: String): String {
        // This is the RFC 4122 name-based scheme with SHA-1: namespace bytes first, then the name.
        val md = MessageDigest.getInstance("SHA-1")
        md.update(NAMESPACE)
        md.update(signature.toByteArray(Charsets.UTF_8))
        // SHA-1 gives 20 bytes; the UUID uses the first 16.
        val b = md.digest().copyOf(16)
        // Only the top nibble changes, so 0xa3 becomes 0x53.
        b[6] = ((b[6].toInt() and 0x0f) or 0x50).toByte()   // version 5
        // The top two bits become 10, so 0x7f becomes 0xbf.
        b[8] = ((b[8].toInt() and 0x3f) or 0x80).toByte()   // RFC 4122 variant
        // The bytes are written in digest order and grouped 8-4-4-4-12 hex digits.
        val h = b.joinToString("") { "%02x".format(it) }
        return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}" +
               "-${h.substring(16, 20)}-${h.substring(20)}"
    }

    /**
     * Guid.GUID parses the braced form, so braces are added around the text.
     */
    fun of(signature: String) = Guid.GUID("{${text(signature)}}")
}
