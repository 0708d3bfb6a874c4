package com.zenmerex.desktop

import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.chat.spoolFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.UUID
import kotlin.text.Charsets

/**
 * Прикрепление по адресу: обычная ссылка или `data:`-ссылка. Байты скачиваются или
 * декодируются в спул; тип картинки берётся из заявленного, а если его нет — по первым байтам.
 */
class AddressSource(
    private val address: String,
    private val maxBytes: Long = 2_097_152_000L,
    private val timeoutMs: Long = 60_000L,
) : AttachmentSource {

    override fun copyInto(spool: File): AttachmentDraft {
        val file: File
        val name: String
        val mime: String
        if (address.startsWith("data:", ignoreCase = true)) {
            val (bytes, declared) = decode(address)
            // A declared non-image type such as text/plain is ignored rather than trusted, so the
            // decision falls to sniff on the decoded bytes.
            mime = declared?.takeIf { it.startsWith("image/") }
                ?: sniff(bytes)
                ?: throw IllegalStateException("по ссылке не картинка")
            val (target, safe) = spoolFile(spool, nameOf(address, mime), mime)
            file = target
            name = safe
            file.writeBytes(bytes)
        } else {
            // Файл сперва скачивается во временный: по его первым байтам узнаётся тип,
            // а от типа зависит имя в спуле.
            spool.mkdirs()
            val part = File.createTempFile("address-", ".part", spool)
            try {
                val header = fetch(address, part)
                // Sixteen bytes covers every signature sniff checks, the longest needing 12. A
                // shorter file yields fewer bytes, and sniff then returns null for it.
                val head = part.inputStream().use { it.readNBytes(16) }
                mime = header?.takeIf { it.startsWith("image/") }
                    ?: sniff(head)
                    ?: throw IllegalStateException("по ссылке не картинка")
                val (target, safe) = spoolFile(spool, nameOf(address, mime), mime)
                file = target
                name = safe
                // After this move nothing is left at the .part path, so the delete in finally only
                // removes a partial download when a step above threw.
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } finally {
                part.delete()
            }
        }
        return AttachmentDraft(
            id = UUID.randomUUID().toString(),
            file = file,
            name = name,
            mimeType = mime,
            sizeBytes = file.length(),
        )
    }

    private fun decode(data: String): Pair<ByteArray, String?> {
        val head = data.substringBefore(',')
        // Only base64 payloads are accepted, so a data: address without ;base64 fails here with
        // IllegalStateException.
        check(head.endsWith(";base64", ignoreCase = true)) { "картинку не прочитать" }
        val payload = data.substringAfter(',')
        // Оценка размера по длине base64, до декодирования.
        val encoded = payload.count { !it.isWhitespace() }
        // Every 4 base64 characters yield at most 3 bytes. For example, 4,000 non-whitespace
        // characters are estimated as 3,000 bytes and rejected before decoding if that exceeds
        // maxBytes.
        if (encoded.toLong() / 4 * 3 > maxBytes) throw tooBig()
        val bytes = Base64.getMimeDecoder().decode(payload)
        val mime = head.removePrefix("data:").substringBefore(';').lowercase()
        return bytes to mime.ifBlank { null }
    }

    /** Скачивает [url] в [into] и возвращает тип из `Content-Type` без параметров или null. */
    private fun fetch(url: String, into: File): String? {
        // Absolute deadline in nanoseconds for the whole body: the default 60,000 ms becomes
        // 60,000,000,000 ns, which capped checks between reads.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        // Both per-call timeouts are capped by timeoutMs, so with timeoutMs = 5,000 the connect
        // and read timeouts both become 5,000 ms.
        conn.connectTimeout = minOf(15_000L, timeoutMs).toInt()
        conn.readTimeout = minOf(30_000L, timeoutMs).toInt()
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (ZenmeRex)")
        try {
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("картинка не скачалась (${conn.responseCode})")
            }
            // Длина берётся из заголовка, если он есть: не качать заведомо лишнее.
            if (conn.contentLengthLong > maxBytes) throw tooBig()
            conn.inputStream.use { input ->
                FileOutputStream(into).use { out -> capped(input, out, deadline) }
            }
            return conn.contentType?.substringBefore(';')?.trim()?.lowercase()
        } catch (e: SocketTimeoutException) {
            throw IllegalStateException("картинка не скачалась за минуту")
        } finally {
            conn.disconnect()
        }
    }

    /** Копирует поток, следя за лимитом размера и сроком: `Content-Length` есть не у всех. */
    @Throws(IOException::class)
    private fun capped(input: InputStream, out: OutputStream, until: Long) {
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            if (System.nanoTime() > until) {
                throw IllegalStateException("картинка не скачалась за минуту")
            }
            val n = input.read(buffer)
            if (n < 0) break
            // The running total is checked before writing, so the chunk that crosses maxBytes is
            // never written to out.
            total += n
            if (total > maxBytes) throw tooBig()
            out.write(buffer, 0, n)
        }
    }

    private fun tooBig() = IllegalStateException(
        PeopleFiles.overLimit("картинка", maxBytes),
    )

    companion object {
        /** Тип картинки по сигнатуре первых байтов. */
        fun sniff(b: ByteArray): String? = when {
            // Cases are tried in order and the first match wins. Each length guard keeps the
            // indexes below it in range, so a 2-byte array can only match BM.
            b.size >= 8 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte()
                && b[2] == 'N'.code.toByte() && b[3] == 'G'.code.toByte() -> "image/png"
            b.size >= 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()
                && b[2] == 0xFF.toByte() -> "image/jpeg"
            b.size >= 4 && String(b, 0, 4, Charsets.ISO_8859_1) == "GIF8" -> "image/gif"
            b.size >= 12 && String(b, 0, 4, Charsets.ISO_8859_1) == "RIFF"
                && String(b, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "image/webp"
            b.size >= 2 && b[0] == 'B'.code.toByte() && b[1] == 'M'.code.toByte() -> "image/bmp"
            else -> null
        }

        /** Имя из пути, если у него расширение картинки; иначе или на data-ссылке — по времени. */
        fun nameOf(address: String, mime: String): String {
            // For a path ending in /a/cat.png the last segment cat.png is kept when MediaRefs.mime
            // reports an image type. An address that cannot be parsed gives null.
            val own = if (address.startsWith("data:", ignoreCase = true)) null
            else runCatching { URI(address).path }.getOrNull()
                ?.substringAfterLast('/')
                ?.takeIf { MediaRefs.mime(it)?.startsWith("image/") == true }
            val ext = when (mime) {
                "image/jpeg" -> "jpg"
                "image/svg+xml" -> "svg"
                else -> mime.substringAfter('/')
            }
            // A kept name retains its own extension even if mime differs; otherwise image/jpeg,
            // for example, gives image-<millis>.jpg.
            return own ?: "image-${System.currentTimeMillis()}.$ext"
        }
    }
}
