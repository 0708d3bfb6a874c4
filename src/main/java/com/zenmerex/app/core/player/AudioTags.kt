/*
 * Reads title, artist, album, duration and raw cover bytes from audio files by looking only at a
 * prefix of up to HEAD_BYTES and a suffix of up to TAIL_BYTES. `of` does the file I/O and passes
 * both arrays with the file size to `parse`, which picks one parser by signature: ID3/MPEG, MP4
 * boxes, FLAC metadata blocks, OGG Vorbis/Opus packets or RIFF WAVE chunks. Each parser walks its
 * structure with the small bounds-checked readers at the end, which return 0 or an empty string
 * instead of throwing when out of range. `of` wraps reading and parsing in runCatching, so any
 * exception becomes null.
 */
package com.zenmerex.app.core.player

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Разбор метаданных аудио — title/artist/album/duration/cover.
 *
 * Принцип: читаем только голову и хвост файла, всё остальное скипаем.
 * Ошибки разбора наружу не выходят: битый тег даёт null.
 */
object AudioTags {

    /** Расширения, по которым файл считается аудио. */
    val EXTENSIONS = setOf(
        "mp3", "m4a", "aac", "mp4a", "ogg", "oga", "opus", "flac", "wav", "wave",
    )

    /** Сколько байт читаем с начала и с конца файла. Теги и заголовки лежат
     *  в голове, ID3v1 и последняя OGG-страница — в хвосте. */
    const val HEAD_BYTES = 4 * 1024 * 1024
    /**
     * A file no larger than HEAD_BYTES gets an empty tail. For a file between HEAD_BYTES and
     * HEAD_BYTES + TAIL_BYTES, the tail starts where the head ends, so it is shorter than
     * TAIL_BYTES.
     */
    const val TAIL_BYTES = 64 * 1024

    /** Итог разбора. null-поля = в файле не нашлось. */
    class Info(
        val title: String?,
        val artist: String?,
        val album: String?,
        val durationMs: Long?,
        /** Сырые байты картинки (JPEG/PNG/WebP/GIF). */
        val cover: ByteArray?,
    ) {
        /**
         * Album is not checked, so an Info that carries only an album still counts as empty.
         */
        val empty: Boolean
            get() = title == null && artist == null && cover == null && durationMs == null
    }

    /** Распознаём по mime ИЛИ по расширению. */
    fun isAudio(name: String, mimeType: String? = null): Boolean {
        // An audio/ mime type decides on its own; the extension is consulted only when the mime is
        // null or not audio.
        if (mimeType != null && mimeType.startsWith("audio/")) return true
        // The text after the last dot, lowercased: "Song.MP3" gives "mp3". A name without a dot
        // gives an empty extension, which is not in EXTENSIONS.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in EXTENSIONS
    }

    /** Парсит метаданные с диска сам (префикс + хвост файла). null — формат не наш
     *  или файл битый: ошибки чтения и разбора проглатываем. */
    fun of(file: File): Info? = runCatching {
        // The head holds the whole file when the file is under HEAD_BYTES; for example a 1 MiB
        // file is read entirely and then has no tail.
        val size = file.length()
        val head = file.inputStream().use { s ->
            s.readUpTo(minOf(size, HEAD_BYTES.toLong()).toInt())
        }
        // `from` is never before the head's end, so head and tail never overlap. Example: size 4
        // MiB + 10 KiB gives from = max(4194304, 4204544 − 65536) = 4194304, a 10 KiB tail.
        val tail = if (size > head.size) {
            file.inputStream().use { s ->
                val from = maxOf(head.size.toLong(), size - TAIL_BYTES)
                var skipped = 0L
                // skip may move less than asked, so it is repeated until `from` is reached or it
                // reports no progress.
                while (skipped < from) {
                    val n = s.skip(from - skipped)
                    if (n <= 0) break
                    skipped += n
                }
                s.readUpTo((size - from).toInt())
            }
        } else ByteArray(0)
        parse(head, tail, size)
    }.getOrNull()

    /**
     * Keeps reading until n bytes arrive or the stream ends; a short read returns a trimmed copy,
     * so callers must use the returned size, not n.
     */
    private fun InputStream.readUpTo(n: Int): ByteArray {
        val out = ByteArray(n)
        var at = 0
        while (at < n) {
            val r = read(out, at, n - at)
            if (r <= 0) break
            at += r
        }
        return if (at == n) out else out.copyOf(at)
    }

    /** Чистый разбор по байтам — контейнер по сигнатуре, теги оттуда, хвост — только
     *  для ID3v1/OGG-last-page. Обложка остаётся сырыми байтами. */
    fun parse(head: ByteArray, tail: ByteArray, size: Long): Info? = when {
        // Order matters: ID3 or an MPEG Layer III sync at byte 0 goes to mp3; MP4 is recognised by
        // "ftyp" at offset 4, after the first box's 4-byte size. Any other signature yields null.
        head.startsWith("ID3") || head.isMpegFrame(0) -> mp3(head, tail, size)
        head.size >= 12 && head.ascii(4, 4) == "ftyp" -> mp4(head)
        head.startsWith("fLaC") -> flac(head)
        head.startsWith("OggS") -> ogg(head, tail, size)
        head.startsWith("RIFF") && head.ascii(8, 4) == "WAVE" -> wav(head, size)
        else -> null
    }

    // ── MP3: ID3v2.2/2.3/2.4 + ID3v1 хвост ───────────────────────────────────

    private fun mp3(head: ByteArray, tail: ByteArray, size: Long): Info {
        var title: String? = null
        var artist: String? = null
        var album: String? = null
        var cover: ByteArray? = null

        // конец ID3v2-блока (с футером) — дальше сидит первый MPEG-кадр (LAME-заголовок)
        var framesAt = 0
        // The ID3v2 header is 10 bytes: "ID3", major version, revision, flags, then a 4-byte
        // syncsafe size that excludes the header and any footer. Flag 0x10 means a 10-byte footer
        // follows the tag, so framesAt points past it.
        if (head.startsWith("ID3") && head.size >= 10) {
            val major = head[3].toInt()
            val flags = head[5].toInt() and 0xff
            val tagSize = head.syncsafe(6)
            framesAt = 10 + tagSize + if (flags and 0x10 != 0) 10 else 0

            // The body is clipped to the head, so frames past HEAD_BYTES in a larger tag are
            // simply not seen.
            var body = head.copyOfRange(10, minOf(head.size, 10 + tagSize))
            // unsync на уровне тега — старый (v2.3) способ по-прежнему встречается
            if (major <= 3 && flags and 0x80 != 0) body = body.unsync()
            var p = 0
            // Flag 0x40 marks an extended header that must be skipped before the first frame.
            if (flags and 0x40 != 0 && body.size >= 4) {
                // заголовок расширения в v2.4 включает свой размер, в v2.3 — нет
                p = if (major >= 4) body.syncsafe(0) else 4 + body.be32(0)
            }
            // v2.2 frames have a 3-character ID and a 3-byte size (6-byte header). v2.3 and v2.4
            // have a 4-character ID, a 4-byte size and 2 flag bytes (10-byte header).
            val idLen = if (major == 2) 3 else 4
            val headLen = if (major == 2) 6 else 10
            while (p + headLen <= body.size) {
                val id = body.ascii(p, idLen)
                // A zero byte where an ID should start means padding, so no more frames follow.
                if (id.isEmpty() || id[0] == '\u0000') break // padding
                val len = when (major) {
                    2 -> body.be24(p + 3)
                    3 -> body.be32(p + 4)
                    else -> body.syncsafe(p + 4)
                }
                // An empty frame or one that runs past the body ends the walk; later frames are
                // not tried.
                if (len <= 0 || p + headLen + len > body.size) break
                var frame = body.copyOfRange(p + headLen, p + headLen + len)
                if (major >= 4) {
                    // The v2.4 format flags are the second flag byte. 0x01 means a 4-byte
                    // data-length indicator precedes the content, and 0x02 means this frame alone
                    // is unsynchronised.
                    val fflags = body[p + 9].toInt() and 0xff
                    // 4 байта длины данных перед кадром и unsync на уровне кадра
                    if (fflags and 0x01 != 0 && frame.size >= 4) frame = frame.copyOfRange(4, frame.size)
                    if (fflags and 0x02 != 0) frame = frame.unsync()
                }
                // The first matching frame wins for each field, so frame order decides. Artist
                // takes whichever of TP1/TPE1/TP2/TPE2 comes first, even if a lead-artist frame
                // appears later.
                when (id) {
                    "PIC" -> if (cover == null) cover = apic(frame, v22 = true)
                    "APIC" -> if (cover == null) cover = apic(frame, v22 = false)
                    "TT2", "TIT2" -> title = title ?: id3Text(frame)
                    "TP1", "TPE1", "TP2", "TPE2" -> artist = artist ?: id3Text(frame)
                    "TAL", "TALB" -> album = album ?: id3Text(frame)
                }
                p += headLen + len
            }
        }

        // ID3v1: последние 128 байт, сигнатура TAG; строки целиком latin-1 (cp1251)
        val end = if (tail.size >= 128) tail
        else head.copyOfRange(maxOf(0, head.size - 128), head.size) + tail
        // `end` is the tail when it holds at least 128 bytes; otherwise it is the last up to 128
        // head bytes joined with the short tail. A file read entirely into the head still exposes
        // its final 128 bytes.
        if (end.size >= 128 && end.ascii(end.size - 128, 3) == "TAG") {
            val at = end.size - 128
            // ID3v1 has fixed 30-byte fields at offsets 3, 33 and 63 after "TAG". Its values only
            // fill fields that ID3v2 left null, and blank fields become null through trimTag.
            title = title ?: latin(end.copyOfRange(at + 3, at + 33)).trimTag()
            artist = artist ?: latin(end.copyOfRange(at + 33, at + 63)).trimTag()
            album = album ?: latin(end.copyOfRange(at + 63, at + 93)).trimTag()
        }
        // размер аудио = файл без ID3v2 и ID3v1 — для CBR-оценки длительности
        val audioBytes = size - framesAt - if (end.size >= 128 &&
            end.ascii(end.size - 128, 3) == "TAG"
        ) 128 else 0
        // audioBytes excludes both tags. Bytes × 8 / kbps gives milliseconds, because kbps equals
        // bits per millisecond. Example: size 5,000,000, framesAt 4096 and an ID3v1 tag give
        // 4,995,776 bytes; at 128 kbps that is 312,236 ms.
        val durationMs = mp3Duration(head, framesAt, audioBytes)

        return Info(title, artist, album, durationMs, cover)
    }

    /** Синхрослово MPEG-кадра: 11 единичных бит + слой III
     *  ((byte1 shr 1) & 3 = 01) + допустимые индексы битрейта/частоты. */
    private fun ByteArray.isMpegFrame(at: Int): Boolean =
        at + 4 <= size &&
            this[at].toInt() and 0xff == 0xff &&
            this[at + 1].toInt() and 0xe0 == 0xe0 &&
            (this[at + 1].toInt() shr 1) and 0x03 == 0x01 &&
            (this[at + 2].toInt() shr 4) and 0x0f != 0xf &&
            (this[at + 2].toInt() shr 2) and 0x03 != 0x3

    /** Длительность по Xing/Info/VBRI либо, если его нет, по CBR-оценке
     *  (размер аудио / битрейт). null — кадр не найден или битрейт неизвестен. */
    private fun mp3Duration(head: ByteArray, from: Int, audioBytes: Long): Long? {
        // Scanning starts at the end of the ID3v2 tag and covers at most 64 KiB. If the tag ends
        // beyond the head, limit falls below `from` and the result is null.
        var at = from
        // нулевые сэмплы/паддинг бывают после тега — ищем кадр в окне
        val limit = minOf(head.size - 4, from + 64 * 1024)
        while (at < limit && !head.isMpegFrame(at)) at++
        if (at >= limit) return null
        // Version bits 3 mean MPEG-1 and 2 mean MPEG-2; any other value (0 is MPEG-2.5) uses the
        // third row of RATES.
        val versionBits = (head[at + 1].toInt() shr 3) and 0x03
        val v1 = versionBits == 0x03
        val rateRow = when (versionBits) { 2 -> 1; 3 -> 0; else -> 2 }
        val rate = RATES[rateRow][(head[at + 2].toInt() shr 2) and 0x03]
        val kbps = (if (v1) BITRATES_V1_L3 else BITRATES_V2_L3)[(head[at + 2].toInt() shr 4) and 0x0f]
        // Channel mode 3 is single channel; it shrinks the side-info block that precedes a
        // Xing/Info header.
        val mono = (head[at + 3].toInt() shr 6) and 0x03 == 0x03
        // Layer III frames carry 1152 samples in MPEG-1 and 576 in MPEG-2/2.5.
        val perFrame = if (v1) 1152 else 576
        val side = if (v1) (if (mono) 17 else 32) else (if (mono) 9 else 17)
        val x = at + 4 + side
        // A Xing/Info header sits right after the 4-byte frame header and side info. Flag bit 0
        // says a 32-bit frame count follows at x+8. Example: 10,000 frames × 1152 × 1000 / 44100 =
        // 261,224 ms.
        if (x + 12 <= head.size && (head.ascii(x, 4) == "Xing" || head.ascii(x, 4) == "Info")) {
            val flags = head.be32(x + 4)
            if (flags and 1 != 0) {
                val frames = head.be32(x + 8).toLong() and 0xffffffffL
                if (frames > 0) return frames * perFrame * 1000 / rate
            }
        }
        // A VBRI header sits at a fixed 32 bytes after the frame header, and its frame count is at
        // offset 14 within it.
        if (at + 4 + 32 + 18 <= head.size && head.ascii(at + 4 + 32, 4) == "VBRI") {
            val frames = head.be32(at + 4 + 32 + 14).toLong() and 0xffffffffL
            if (frames > 0) return frames * perFrame * 1000 / rate
        }
        // Without a VBR header the duration is the CBR estimate. A bitrate index of 0 maps to 0
        // kbps, which yields null.
        return if (kbps > 0 && audioBytes > 0) audioBytes * 8 / kbps else null
    }

    /**
     * Indexed by the 4-bit bitrate field. Entries 0 and 15 are 0, so those indexes never give a
     * CBR estimate.
     */
    private val BITRATES_V1_L3 = intArrayOf(
        0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0,
    )
    private val BITRATES_V2_L3 = intArrayOf(
        0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0,
    )

    /** Частоты дискретизации: строки MPEG-1, MPEG-2, MPEG-2.5. */
    private val RATES = arrayOf(
        intArrayOf(44100, 48000, 32000),
        intArrayOf(22050, 24000, 16000),
        intArrayOf(11025, 12000, 8000),
    )

    /**
     * Byte 0 is the ID3 text encoding and the text follows. Latin and UTF-16 decoding stop at the
     * first NUL, so only the first of several NUL-separated values survives. UTF-8 text is decoded
     * whole and only NULs at its edges are trimmed.
     */
    private fun id3Text(frame: ByteArray): String? {
        if (frame.isEmpty()) return null
        return frame.decode(frame[0].toInt(), 1, frame.size).trimTag()
    }

    /** APIC/PIC: [enc][mime или 3 байта формата][тип][описание][\0...][данные].
     *  Нужны только данные, и только если это правда картинка. */
    private fun apic(frame: ByteArray, v22: Boolean): ByteArray? {
        // v2.2 stores a fixed 3-byte image format; later versions store a NUL-terminated mime
        // string, which is skipped byte by byte regardless of the text encoding.
        if (frame.size < 4) return null
        val enc = frame[0].toInt()
        var p = 1
        if (v22) p += 3 else {
            while (p < frame.size && frame[p].toInt() != 0) p++
            p++ // \0 после mime
        }
        // The description uses the frame's text encoding, so its terminator width depends on
        // `enc`.
        p++ // тип картинки
        p = skipText(frame, p, enc)
        if (p >= frame.size) return null
        val data = frame.copyOfRange(p, frame.size)
        // Bytes without a known image signature are dropped, leaving the cover null so a later
        // PIC/APIC frame can still fill it.
        return data.takeIf { it.looksLikeImage() }
    }

    /** Пропускает текст с терминатором по кодировке (latin — байт, UTF-16 — пара нулей). */
    private fun skipText(b: ByteArray, from: Int, enc: Int): Int {
        var p = from
        return when (enc) {
            // UTF-16 text is walked in 2-byte steps from `from`. The result points just past the
            // terminator and may exceed b.size when no terminator exists; apic then returns null.
            1, 2 -> { // UTF-16 (с BOM или BE) — терминатор из двух нулей
                while (p + 1 < b.size && !(b[p].toInt() == 0 && b[p + 1].toInt() == 0)) p += 2
                p + 2
            }
            else -> { while (p < b.size && b[p].toInt() != 0) p++; p + 1 }
        }
    }

    /** Unsync: удаляем вставленные ff00 → ff (ровно обратно записи тегов). */
    private fun ByteArray.unsync(): ByteArray {
        // The output never grows, so a buffer of the input size suffices and is trimmed at the
        // end. Example: FF 00 E0 becomes FF E0; FF followed by any non-zero byte is kept
        // unchanged.
        val out = ByteArray(size)
        var n = 0
        var i = 0
        while (i < size) {
            out[n++] = this[i]
            if (this[i].toInt() and 0xff == 0xff && i + 1 < size && this[i + 1].toInt() == 0) i++
            i++
        }
        return out.copyOf(n)
    }

    // ── MP4/M4A: moov/udta/meta/ilst ─────────────────────────────────────────

    private fun mp4(head: ByteArray): Info? {
        // Only top-level boxes inside the head are searched. If an mdat that runs past the head
        // comes before moov, box returns null and the whole result is null.
        val moov = head.box(0, head.size, "moov") ?: return null
        var durationMs: Long? = null
        // mvhd is a full box whose body begins with version (1 byte) and flags (3 bytes).
        head.box(moov.first, moov.second, "mvhd")?.let { m ->
            if (m.second - m.first >= 20) {
                val version = head[m.first].toInt()
                // Version 1 uses 8-byte creation and modification times, so the timescale is at 20
                // and the 64-bit duration at 24. Version 0 keeps 32-bit fields, with the timescale
                // at 12 and the duration at 16.
                if (version == 1 && m.second - m.first >= 32) {
                    val scale = head.be32(m.first + 20).toLong() and 0xffffffffL
                    val dur = (head.be32(m.first + 24).toLong() shl 32) or (head.be32(m.first + 28).toLong() and 0xffffffffL)
                    // Example: timescale 44100 and duration 13,230,000 give 300,000 ms.
                    if (scale > 0) durationMs = dur * 1000 / scale
                } else {
                    val scale = head.be32(m.first + 12).toLong() and 0xffffffffL
                    val dur = head.be32(m.first + 16).toLong() and 0xffffffffL
                    if (scale > 0) durationMs = dur * 1000 / scale
                }
            }
        }
        var title: String? = null
        var artist: String? = null
        var album: String? = null
        var cover: ByteArray? = null
        // Tags are reached only through the path moov → udta → meta → ilst; a missing level leaves
        // all tags null.
        head.box(moov.first, moov.second, "udta")
            ?.let { head.box(it.first, it.second, "meta") }
            ?.let { meta ->
                // meta — полноценный full-box: 4 байта version/flags до потомков
                head.box(meta.first + 4, meta.second, "ilst")
                    ?.let { ilst ->
                        var p = ilst.first
                        while (p + 8 <= ilst.second) {
                            // Each ilst child is a box named by its tag atom. Its 4-byte type is
                            // read through latin: "©nam" is A9 6E 61 6D, with no byte ≥ 0xC0, so
                            // A9 stays '©'.
                            var len = head.be32(p).toLong() and 0xffffffffL
                            if (len < 8 || p + len > ilst.second) break
                            val type = latin(head.copyOfRange(p + 4, p + 8))
                            head.box(p + 8, (p + len).toInt(), "data")?.let { d ->
                                if (d.second - d.first >= 8) {
                                    // A data box body starts with 4 bytes of type indicator and 4
                                    // bytes of locale before the value.
                                    val value = head.copyOfRange(d.first + 8, d.second)
                                    // The first value per field wins; artist takes whichever of
                                    // ©ART or aART comes first.
                                    when (type) {
                                        "©nam" -> title = title ?: value.decodeToString().trimTag()
                                        "©ART" -> artist = artist ?: value.decodeToString().trimTag()
                                        "aART" -> artist = artist ?: value.decodeToString().trimTag()
                                        "©alb" -> album = album ?: value.decodeToString().trimTag()
                                        "covr" -> if (cover == null) {
                                            // факт картинки проверяем по байтам
                                            cover = value.takeIf { it.looksLikeImage() }
                                        }
                                    }
                                }
                            }
                            p += len.toInt()
                        }
                    }
            }
        return Info(title, artist, album, durationMs, cover)
    }

    /** Ищет box типа [type] в диапазоне [from]..[to] и возвращает границы его тела. */
    private fun ByteArray.box(from: Int, to: Int, type: String): Pair<Int, Int>? {
        var p = from
        while (p + 8 <= to) {
            var len = be32(p).toLong() and 0xffffffffL
            var headLen = 8
            // A 32-bit size of 1 means the real 64-bit size follows the type, making the header 16
            // bytes.
            if (len == 1L && p + 16 <= to) { // 64-битный размер
                len = (be32(p + 8).toLong() shl 32) or (be32(p + 12).toLong() and 0xffffffffL)
                headLen = 16
            }
            // Size 0 means the box extends to the end of the searched range.
            if (len == 0L) len = (to - p).toLong()
            if (len < headLen) return null
            // The returned body end is clamped to `to`, so a box cut off by the head still yields
            // its readable part.
            val end = minOf(to.toLong(), p + len).toInt()
            if (ascii(p + 4, 4) == type) return Pair(p + headLen, end)
            // A non-matching box that overruns the range ends the search with null.
            if (p + len > to) return null
            p += len.toInt()
        }
        return null
    }

    // ── FLAC: STREAMINFO + VORBIS_COMMENT + PICTURE ──────────────────────────

    private fun flac(head: ByteArray): Info {
        // Offset 4 skips the "fLaC" marker. Each block header is 1 byte (bit 7 marks the last
        // block, 7 bits of type) plus a 24-bit big-endian length.
        var p = 4
        var durationMs: Long? = null
        var comments: Map<String, String> = emptyMap()
        var cover: ByteArray? = null
        while (p + 4 <= head.size) {
            val type = head[p].toInt() and 0x7f
            val last = head[p].toInt() and 0x80 != 0
            val len = head.be24(p + 1)
            val body = p + 4
            // A block cut off by the head ends the walk, so blocks past HEAD_BYTES are ignored.
            if (body + len > head.size) break
            when (type) {
                0 -> if (len >= 18) { // STREAMINFO: ... rate:20 bits, total samples:36 bits
                    // In STREAMINFO, the top 20 bits of bytes 10..12 hold the sample rate. The
                    // 36-bit sample total is the low 4 bits of byte 13 plus bytes 14..17. Example:
                    // 13,230,000 samples at 44100 Hz give 300,000 ms.
                    val rate = head.be24(body + 10) shr 4
                    val total = ((head[body + 13].toLong() and 0x0fL) shl 32) or
                        (head.be32(body + 14).toLong() and 0xffffffffL)
                    if (rate > 0 && total > 0) durationMs = total * 1000 / rate
                }
                // A later VORBIS_COMMENT block replaces the earlier map rather than merging with
                // it.
                4 -> comments = head.vorbisComments(body, body + len)
                6 -> if (cover == null) {
                    cover = head.flacPicture(body, body + len)
                }
            }
            p = body + len
            if (last) break
        }
        // METADATA_BLOCK_PICTURE в комментах — fallback
        if (cover == null) cover = comments["METADATA_BLOCK_PICTURE"]?.let { pictureFromBase64(it) }
        return Info(
            title = comments["TITLE"],
            artist = comments["ARTIST"] ?: comments["ALBUMARTIST"],
            album = comments["ALBUM"],
            durationMs = durationMs,
            cover = cover,
        )
    }

    /**
     * All lengths here are little-endian. The vendor string is skipped by its own length before
     * the comment count.
     */
    private fun ByteArray.vorbisComments(from: Int, to: Int): Map<String, String> {
        val out = mutableMapOf<String, String>()
        if (from + 4 > to) return out
        var p = from + 4 + le32(from) // vendor string
        if (p + 4> to) return out
        val count = le32(p)
        p += 4
        // A negative count (le32 above 2^31) makes repeat run zero times. A huge count is bounded
        // by the range checks, which return the entries gathered so far.
        repeat(count) {
            if (p + 4 > to) return out
            val len = le32(p)
            p += 4
            if (len < 0 || p + len > to) return out
            val entry = decodeToString(p, p + len) // Vorbis — всегда UTF-8
            p += len
            val eq = entry.indexOf('=')
            if (eq > 0) {
                // Keys are uppercased, so "title" and "TITLE" collide; the first entry wins, and
                // entries with blank values are not stored.
                val key = entry.substring(0, eq).uppercase()
                if (key !in out) entry.substring(eq + 1).trimTag()?.let { out[key] = it }
            }
        }
        return out
    }

    /** PICTURE-блок (формат FLAC, FLAC-embed base64 и OGG/Opus одинаково). */
    private fun ByteArray.flacPicture(from: Int, to: Int): ByteArray? {
        // PICTURE fields are big-endian: type, mime length and mime, description length and
        // description, then four 4-byte fields before the data length.
        var p = from + 4 // type
        if (p + 4 > to) return null
        p += 4 + be32(p) // mime
        if (p + 4 > to) return null
        p += 4 + be32(p) // description
        p += 16 // width/height/depth/colors
        if (p + 4 > to) return null
        val len = be32(p)
        p += 4
        if (len <= 0 || p + len > to) return null
        // Any length that runs past `to` or a non-image payload gives null.
        return copyOfRange(p, p + len).takeIf { it.looksLikeImage() }
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun pictureFromBase64(s: String): ByteArray? = runCatching {
        // The comment value is base64 of the same structure as a FLAC PICTURE block. Bad base64
        // throws inside runCatching and gives null.
        val raw = Base64.Default.decode(s.trim())
        raw.flacPicture(0, raw.size)
    }.getOrNull()

    // ── OGG: Vorbis (идентификация ...01) и Opus (OpusHead) ──────────────────

    private fun ogg(head: ByteArray, tail: ByteArray, size: Long): Info? {
        // первые два пакета: идентификация и комментарии
        val pages = head.oggPackets(maxPackets = 2)
        // No complete first packet in the head means the stream is not parsed at all.
        val ident = pages.getOrNull(0) ?: return null
        var rate = 0
        var preSkip = 0
        var opus = false
        // The Vorbis identification header is 0x01 + "vorbis", a 4-byte version, a channel byte
        // and then the little-endian sample rate at offset 12.
        if (ident.size >= 16 && ident[0].toInt() == 0x01 && ident.ascii(1, 6) == "vorbis") {
            rate = ident.le32(12)
        } else if (ident.size >= 12 && ident.ascii(0, 8) == "OpusHead") {
            opus = true
            // Opus granule positions always count 48 kHz samples. The pre-skip at offset 10 is
            // subtracted from the final granule.
            rate = 48000 // by spec, независимо от input sample rate
            preSkip = ident.le16(10)
        }
        val comments = pages.getOrNull(1)?.let {
            when {
                // Comment headers are matched against the codec found in the identification
                // packet: 0x03 + "vorbis" (7 bytes) or "OpusTags" (8 bytes) precede the comment
                // data.
                !opus && it.size > 7 && it[0].toInt() == 0x03 && it.ascii(1, 6) == "vorbis" ->
                    it.vorbisComments(7, it.size)
                opus && it.size > 8 && it.ascii(0, 8) == "OpusTags" ->
                    it.vorbisComments(8, it.size)
                else -> emptyMap()
            }
        } ?: emptyMap()
        // granule последней OGG-страницы = позиция конца потока в сэмплах
        // A tail shorter than TAIL_BYTES starts right where the head ends, so the last page may
        // begin in the head.
        val lastPages = if (size <= head.size) head else if (tail.size < TAIL_BYTES) head + tail else tail
        var durationMs: Long? = null
        // The scan runs backwards from the last offset that can hold a 27-byte page header. The
        // latest "OggS" found decides: its 64-bit granule at offset 6 gives the duration, and a
        // non-positive granule leaves it null. Example: granule 14,400,312, pre-skip 312, 48000 Hz
        // give 300,000 ms.
        var p = lastPages.size - 27
        while (p >= 0) {
            if (lastPages.ascii(p, 4) == "OggS") {
                val granule = lastPages.le64(p + 6)
                if (granule > 0 && rate > 0) durationMs = (granule - preSkip).coerceAtLeast(0) * 1000 / rate
                break
            }
            p--
        }
        // OGG covers come only from METADATA_BLOCK_PICTURE comments.
        val pic = comments["METADATA_BLOCK_PICTURE"]?.let { pictureFromBase64(it) }
        return Info(
            title = comments["TITLE"],
            artist = comments["ARTIST"] ?: comments["ALBUMARTIST"],
            album = comments["ALBUM"],
            durationMs = durationMs,
            cover = pic,
        )
    }

    /** Склеивает OGG-страницы в пакеты, возвращает не больше [maxPackets]. */
    private fun ByteArray.oggPackets(maxPackets: Int): List<ByteArray> {
        // `cur` persists across pages, so a packet continued on the next page keeps accumulating.
        // A packet still incomplete when the data ends is discarded.
        val out = mutableListOf<ByteArray>()
        val cur = ByteArrayOutputStream()
        var p = 0
        // Parsing stops at the first offset that does not start a page.
        while (p + 27 <= size && out.size < maxPackets && ascii(p, 4) == "OggS") {
            val nseg = this[p + 26].toInt() and 0xff
            if (p + 27 + nseg > size) break
            var data = p + 27 + nseg
            for (i in 0 until nseg) {
                val seg = this[p + 27 + i].toInt() and 0xff
                if (data + seg > size) return out
                cur.write(this, data, seg)
                data += seg
                // Lacing values of 255 continue a packet, and any smaller value ends it. Example:
                // a 600-byte packet is laced as 255, 255, 90.
                if (seg < 255) { // пакет закончился
                    out.add(cur.toByteArray())
                    cur.reset()
                    if (out.size >= maxPackets) return out
                }
            }
            p = data
        }
        return out
    }

    // ── WAV: fmt → длительность, LIST/INFO → теги, дальше data (не наше) ─────

    private fun wav(head: ByteArray, size: Long): Info {
        // byteRate stays 0 and dataLen −1 unless the fmt and data chunks are seen; either one
        // missing leaves the duration null.
        var byteRate = 0
        var dataLen = -1L
        var title: String? = null
        var artist: String? = null
        var album: String? = null
        // Chunks start after the 12-byte "RIFF", size and "WAVE" header.
        var p = 12
        while (p + 8 <= head.size) {
            val id = head.ascii(p, 4)
            val len = head.le32(p + 4).toLong() and 0xffffffffL
            val body = p + 8
            when (id) {
                "fmt " -> if (body + 12 <= head.size) byteRate = head.le32(body + 8)
                "data" -> { dataLen = minOf(len, size - body); break } // аудио дальше — нам не надо
                "LIST" -> if (body + 4 <= head.size && head.ascii(body, 4) == "INFO") {
                    var q = body + 4
                    val end = minOf(head.size.toLong(), body + len).toInt()
                    while (q + 8 <= end) {
                        val key = head.ascii(q, 4)
                        val l = head.le32(q + 4)
                        if (l < 0 || q + 8 + l > end) break
                        // INFO values are decoded as UTF-8; unlike the other formats, a repeated
                        // key overwrites the earlier value, and a blank value sets the field to
                        // null.
                        val v = head.decodeToString(q + 8, q + 8 + l).trimTag()
                        when (key) {
                            "INAM" -> title = v
                            "IART" -> artist = v
                            "IPRD" -> album = v
                        }
                        q += 8 + l + l % 2 // чанки выровнены по слову
                    }
                }
            }
            // Chunks are padded to even length. The coerce keeps a huge declared length from
            // overflowing Int and simply ends the loop.
            p = (body + len + len % 2).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
        // Example: byte rate 176,400 and 52,920,000 data bytes give 300,000 ms.
        val durationMs = if (byteRate > 0 && dataLen > 0) dataLen * 1000 / byteRate else null
        return Info(title, artist, album, durationMs, cover = null)
    }

    // ── общие мелочи ─────────────────────────────────────────────────────────

    private fun ByteArray.looksLikeImage(): Boolean =
        size > 8 && (
            (this[0].toInt() and 0xff == 0xff && this[1].toInt() and 0xff == 0xd8) || // JPEG
            ascii(1, 3) == "PNG" ||                                                   // ‰PNG
            ascii(0, 4) == "RIFF" || ascii(0, 3) == "GIF"
        )

    /**
     * These are ID3 encoding codes: 0 latin, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8. Any other
     * value is treated as latin.
     */
    private fun ByteArray.decode(enc: Int, from: Int, to: Int): String = when (enc) {
        1 -> utf16(from, to, bigEndian = null)
        2 -> utf16(from, to, bigEndian = true)
        3 -> decodeToString(from, to)
        else -> latin(copyOfRange(from, to))
    }

    /**
     * Without a recognised BOM the text is read as big-endian. Decoding stops at the first zero
     * code unit, and surrogate pairs pass through as two chars.
     */
    private fun ByteArray.utf16(from: Int, to: Int, bigEndian: Boolean?): String {
        var p = from
        var be = bigEndian ?: true
        if (bigEndian == null && p + 1 < to) { // BOM
            if (this[p].toInt() and 0xff == 0xff && this[p + 1].toInt() and 0xff == 0xfe) { be = false; p += 2 }
            else if (this[p].toInt() and 0xff == 0xfe && this[p + 1].toInt() and 0xff == 0xff) { be = true; p += 2 }
        }
        val sb = StringBuilder()
        while (p + 1 < to) {
            val hi = this[p].toInt() and 0xff
            val lo = this[p + 1].toInt() and 0xff
            val c = if (be) (hi shl 8) or lo else (lo shl 8) or hi
            if (c == 0) break
            sb.append(c.toChar())
            p += 2
        }
        return sb.toString()
    }

    /** Однобайтная строка до первого \0: по умолчанию latin-1. Если есть байты ≥ 0xc0,
     *  а из 0x80..0xbf встречаются только Ё/ё/№/«»/–/— из cp1251 — читаем как cp1251. */
    internal fun latin(b: ByteArray): String {
        // cp1251 is chosen only if some byte is ≥ 0xC0 and every byte in 0x80..0xBF is one of the
        // listed ones. Example: a string whose bytes are all ≥ 0xC0 qualifies, and 0xCF maps to
        // 0x410 + 0x0F = U+041F.
        val cyr = b.count { (it.toInt() and 0xff) >= 0xc0 } > 0 &&
            b.none { (it.toInt() and 0xff) in 0x80..0xbf && it.toInt() and 0xff !in listOf(0xa8, 0xb8, 0xb9, 0xab, 0xbb, 0x96, 0x97) }
        val sb = StringBuilder()
        for (x in b) {
            val c = x.toInt() and 0xff
            if (c == 0) break
            sb.append(
                when {
                    !cyr -> c.toChar()
                    c >= 0xc0 -> (0x410 + (c - 0xc0)).toChar() // А-я
                    c == 0xa8 -> 'Ё'
                    c == 0xb8 -> 'ё'
                    c == 0xb9 -> '№'
                    c == 0xab -> '«'
                    c == 0xbb -> '»'
                    c == 0x96 -> '–'
                    c == 0x97 -> '—'
                    else -> c.toChar()
                },
            )
        }
        return sb.toString()
    }

    /**
     * Trims spaces, control characters and NULs at both ends; an empty result becomes null, so
     * callers can use ?: fallbacks.
     */
    private fun String.trimTag(): String? = trim { it <= ' ' || it == '\u0000' }.ifEmpty { null }

    /**
     * An out-of-range ascii returns "", so signature comparisons simply fail instead of throwing.
     */
    private fun ByteArray.startsWith(s: String): Boolean = size >= s.length && ascii(0, s.length) == s
    private fun ByteArray.ascii(at: Int, n: Int): String =
        if (at < 0 || at + n > size) "" else CharArray(n) { (this[at + it].toInt() and 0xff).toChar() }.concatToString()

    /**
     * These readers return 0 when out of range, which callers treat as absent data or a zero
     * length.
     */
    private fun ByteArray.be32(at: Int): Int = if (at + 4 > size) 0 else
        ((this[at].toInt() and 0xff) shl 24) or ((this[at + 1].toInt() and 0xff) shl 16) or
            ((this[at + 2].toInt() and 0xff) shl 8) or (this[at + 3].toInt() and 0xff)

    private fun ByteArray.be24(at: Int): Int = if (at + 3 > size) 0 else
        ((this[at].toInt() and 0xff) shl 16) or ((this[at + 1].toInt() and 0xff) shl 8) or (this[at + 2].toInt() and 0xff)

    private fun ByteArray.le16(at: Int): Int = if (at + 2 > size) 0 else
        (this[at].toInt() and 0xff) or ((this[at + 1].toInt() and 0xff) shl 8)

    private fun ByteArray.le32(at: Int): Int = if (at + 4 > size) 0 else
        (this[at].toInt() and 0xff) or ((this[at + 1].toInt() and 0xff) shl 8) or
            ((this[at + 2].toInt() and 0xff) shl 16) or ((this[at + 3].toInt() and 0xff) shl 24)

    /**
     * The high half is shifted signed, so values of 2^63 and above come out negative.
     */
    private fun ByteArray.le64(at: Int): Long = (le32(at).toLong() and 0xffffffffL) or (le32(at + 4).toLong() shl 32)

    /**
     * Syncsafe integers use 7 bits per byte, 28 bits in total. Example: 00 00 02 01 gives 2 × 128
     * + 1 = 257.
     */
    private fun ByteArray.syncsafe(at: Int): Int = if (at + 4 > size) 0 else
        ((this[at].toInt() and 0x7f) shl 21) or ((this[at + 1].toInt() and 0x7f) shl 14) or
            ((this[at + 2].toInt() and 0x7f) shl 7) or (this[at + 3].toInt() and 0x7f)
}
