/*
 * Detects PNG, JPEG, WebP and GIF from a file's leading magic bytes, returning the MIME type or
 * null. The File overload reads at most 16 bytes, trims the buffer to what was read and passes it
 * to the byte overload; any read failure yields null.
 */
package com.zenmerex.app.core.media

import androidx.compose.runtime.internal.StabilityInferred
import java.io.File

@StabilityInferred(parameters = 1)
object MediaMime {

	fun sniff(file: File): String? = runCatching {
		val bytes = ByteArray(MagicLength)
		// On an empty file, read returns -1, which is clamped to 0, so the byte check gets an
		// empty array and returns null.
		val read = file.inputStream().use { input -> input.read(bytes) }
		sniff(bytes.copyOf(maxOf(read, 0)))
	}.getOrNull()

	fun sniff(b: ByteArray): String? {
		val n = b.size
		return when {
			n >= 8 && b[0].toUByte().toInt() == 0x89 && sniffAscii(n, b, 1, "PNG\r\n\u001a\n") -> "image/png" // \x1a
			n >= 3 && b[0].toUByte().toInt() == 0xFF && b[1].toUByte().toInt() == 0xD8 && b[2].toUByte().toInt() == 0xFF -> "image/jpeg"
			// The four bytes between "RIFF" and "WEBP" are skipped, so any value there still
			// matches.
			sniffAscii(n, b, 0, "RIFF") && sniffAscii(n, b, 8, "WEBP") -> "image/webp"
			sniffAscii(n, b, 0, "GIF87a") || sniffAscii(n, b, 0, "GIF89a") -> "image/gif"
			else -> null
		}
	}

	private fun sniffAscii(n: Int, b: ByteArray, start: Int, text: String): Boolean {
		if (n < start + text.length) return false
		// Each unsigned byte is compared with the character code, so one byte matches one
		// character.
		return text.indices.all { b[start + it].toUByte().toInt() == text[it].code }
	}

	private const val MagicLength = 16
}
