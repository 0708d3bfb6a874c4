/*
 * Encrypts attachment files under fresh random keys, decrypts them, checks their hashes, and
 * converts their references to and from JSON metadata and Russian preview text. sealFile writes
 * one AES-GCM blob for files up to WHOLE_MAX_BYTES. Larger files become a run of PIECE-sized
 * sealed pieces whose associated data carries the piece index and a last flag, and openFile
 * reverses this using the piece size stored in the Ref. The key, hash and piece size from sealing
 * go into a Ref through Uploaded.placed, refJson writes it and parseRef reads it back. A Ref must
 * keep the piece value the file was sealed with, or openFile fails.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.toJsonElement
import com.zenmerex.app.core.text.MarkdownImages
import com.zenmerex.app.core.text.ruPlural
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

/**
 * Вложения: каждый файл шифруется отдельным случайным ключом (AES-GCM).
 * Небольшие файлы — одним блобом, большие — частями по [PIECE] байт.
 */
object PeopleFiles {
    /**
     * parse and isPlaceholder look for the object built by meta under this key of the enclosing
     * JSON.
     */
    const val META = "homeagentFilesV1"

    const val MAX_BYTES = 2_000L * 1024 * 1024
    /**
     * Files up to this size are encrypted from a single in-memory read; larger ones are streamed
     * piece by piece.
     */
    const val WHOLE_MAX_BYTES = 20L * 1024 * 1024
    const val PIECE = 1024 * 1024

    /**
     * Bytes each sealed unit adds over its plaintext. Both sealedSizeOf and openFile's piece
     * stride depend on it matching what Crypto.aesGcmEncrypt produces.
     */
    private const val SEAL_OVERHEAD = 28
    const val VIDEO_THUMB_SIDE = 320

    const val GIF_PLAYED_MAX_BYTES = 12L * 1024 * 1024

    enum class Kind(val id: String) { Image("image"), File("file"), Voice("voice"), Video("video"), Round("round") }

    data class Ref(
        val blob: String,
        val key: String,
        val name: String,
        val mime: String?,
        val size: Long,
        val kind: Kind,
        val width: Int? = null,
        val height: Int? = null,
        /** Мини-картинка прямо в ссылке — показываем сразу. */
        val thumb: String? = null,
        val durationMs: Int? = null,
        /** Форма голосового (base64) — волна без распаковки. */
        val wave: String? = null,
        /** Sha256 шифротекста — битый/подменённый файл не открывается.
         *  null — принимаем как есть. */
        val sha256: String? = null,
        /** Размер части (открытого куска), если файл зашифрован частями;
         *  null значит один blob целиком. */
        val piece: Int? = null,
    ) {
        val isImage: Boolean get() = kind == Kind.Image

        /** GIF, который играем: непустой и не больше [GIF_PLAYED_MAX_BYTES]. */
        val isGif: Boolean get() =
            isGifFile && size in 1..GIF_PLAYED_MAX_BYTES
        /** Это GIF-файл вне зависимости от порога. */
        val isGifFile: Boolean get() = kind == Kind.File &&
            (mime?.lowercase() == "image/gif" || name.lowercase().endsWith(".gif"))
        val isVoice: Boolean get() = kind == Kind.Voice
        /** Любое видео: и круг, и обычное. */
        val isVideo: Boolean get() = kind == Kind.Video || kind == Kind.Round ||
            kind == Kind.File && MediaRefs.isVideo(name, mime)
        /**
         * Besides Kind.Round, any video whose name MediaRefs.isRound accepts also counts as a
         * round video.
         */
        val isRound: Boolean get() = kind == Kind.Round ||
            isVideo && MediaRefs.isRound(name)

        /**
         * Malformed base64 yields null rather than an exception, so a broken waveform is simply
         * not drawn.
         */
        fun waveBytes(): ByteArray? = wave?.let {
            runCatching { Base64.getDecoder().decode(it) }.getOrNull()
        }

        /**
         * Unlike waveBytes and thumbBytes, a malformed key makes the JDK decoder throw
         * IllegalArgumentException.
         */
        fun keyBytes(): ByteArray = Base64.getDecoder().decode(key)

        fun thumbBytes(): ByteArray? = thumb?.let {
            runCatching { Base64.getDecoder().decode(it) }.getOrNull()
        }

        /** Размер соответствующего шифротекста в хранилище. Маленькие файлы
         *  остаются одним AEAD-блобом; большие хранятся посегментно. */
        val sealedSize: Long get() = sealedSizeOf(size, piece)
    }

    /** Зашифрованный payload и его ключ. */
    class Sealed(val key: ByteArray, val payload: ByteArray) {
        val sha256: String get() = hash(payload)
    }

    /**
     * Whole blobs add one overhead and pieced files add one per piece, with at least one piece.
     * For example, size 2621440 with piece 1048576 gives 3 pieces, so 2621440 + 84 = 2621524. Size
     * 0 with a piece size still counts one piece, giving 28.
     */
    fun sealedSizeOf(
        size: Long,
        piece: Int?,
    ): Long = if (piece == null) size + SEAL_OVERHEAD else
        size + ((size + piece - 1L) / piece).coerceAtLeast(1L) * SEAL_OVERHEAD

    /**
     * The same random 32-byte key seals every piece. The returned size is the ciphertext length on
     * disk, and piece is null for the whole-blob path.
     */
    fun sealFile(
        plain: File,
        out: File,
    ): SealedFile {
        val key = Crypto.randomBytes(32)
        val size = plain.length()
        if (size <= WHOLE_MAX_BYTES) {
            val payload = Crypto.aesGcmEncrypt(key, plain.readBytes())
            out.writeBytes(payload)
            return SealedFile(key, hash(payload), payload.size.toLong(), null)
        }
        // The digest covers the concatenated sealed pieces in write order, so it equals hash() of
        // the whole output file and matchesFile can verify it.
        val digest = MessageDigest.getInstance("SHA-256")
        var left = size
        var index = 0L
        plain.inputStream().use { input ->
            out.outputStream().use { sink ->
                val buf = ByteArray(PIECE)
                // Only the length measured before reading is consumed, so bytes appended to the
                // file during encryption are ignored.
                while (left > 0) {
                    val n = input.readFully(buf, minOf(PIECE.toLong(), left).toInt())
                    if (n <= 0) throw IOException("Файл стал короче, пока шифровался")
                    left -= n
                    // Copying only for a short final chunk keeps full pieces in the reused buffer
                    // without an extra allocation.
                    val chunk = if (n == buf.size) buf else buf.copyOf(n)
                    val sealed =
                        Crypto.aesGcmEncrypt(
                            key = key,
                            plaintext = chunk,
                            aad = pieceAad(index, last = left == 0L),
                        )
                    sink.write(sealed)
                    digest.update(sealed)
                    index++
                }
            }
        }
        val sha = Base64.getUrlEncoder().withoutPadding().encodeToString(digest.digest())
        return SealedFile(key, sha, out.length(), PIECE)
    }

    /**
     * Returns false when a piece is too short or fails to decrypt. In that case out may already
     * hold the pieces decrypted before the failure.
     */
    fun openFile(
        ref: Ref,
        key: ByteArray,
        sealed: File,
        out: File,
    ): Boolean {
        val pieceSize = ref.piece
        if (pieceSize == null) {
            return open(key, sealed.readBytes())?.also { out.writeBytes(it) } != null
        }
        // Each stored piece is the plaintext piece plus the overhead. With piece 1048576, a
        // 2621524-byte file is read as 1048604, 1048604 and 524316 bytes.
        val sealedPiece = pieceSize + SEAL_OVERHEAD
        val total = sealed.length()
        sealed.inputStream().use { input ->
            out.outputStream().use { sink ->
                val buf = ByteArray(sealedPiece)
                var pos = 0L
                var index = 0L
                while (pos < total) {
                    val n = input.readFully(buf, minOf(sealedPiece.toLong(), total - pos).toInt())
                    // A piece no longer than the overhead has no plaintext to hold, which can only
                    // come from a truncated or malformed file.
                    if (n <= SEAL_OVERHEAD) return false
                    pos += n
                    val chunk = if (n == buf.size) buf else buf.copyOf(n)
                    val plain =
                        Crypto.aesGcmDecrypt(
                            key = key,
                            payload = chunk,
                            aad = pieceAad(index, last = pos == total),
                        ) ?: return false
                    sink.write(plain)
                    index++
                }
            }
        }
        return true
    }

    fun matchesFile(
        ref: Ref,
        file: File,
    ): Boolean {
        // A Ref without a hash is accepted unchecked, as its field comment states.
        val want = ref.sha256 ?: return true
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(256 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return want ==
            Base64.getUrlEncoder().withoutPadding().encodeToString(digest.digest())
    }

    /** Читает до [want] байт; меньше возвращает только в конце потока. */
    private fun InputStream.readFully(
        buf: ByteArray,
        want: Int,
    ): Int {
        var got = 0
        while (got < want) {
            val r = read(buf, got, want - got)
            if (r < 0) break
            got += r
        }
        return got
    }

    data class Uploaded(
        val blob: String,
        val key: ByteArray,
        val sha256: String,
        val piece: Int? = null,
        val meta: Ref? = null,
    ) {
        /**
         * meta is left out of equality. hashCode uses only blob, which stays consistent because
         * equal values always share a blob.
         */
        override fun equals(other: Any?) =
            other is Uploaded &&
                other.blob == blob &&
                other.key.contentEquals(key) &&
                other.sha256 == sha256 &&
                other.piece == piece

        override fun hashCode() = blob.hashCode()

        /**
         * Takes the stored meta if present, otherwise the given ref, and overwrites only the
         * storage fields from this upload.
         */
        fun placed(ref: Ref) =
            (meta ?: ref).copy(
                blob = blob,
                key = b64(key),
                sha256 = sha256,
                piece = piece,
            )
    }

    class SealedFile(
        val key: ByteArray,
        val sha256: String,
        val size: Long,
        val piece: Int?,
    )

    /**
     * Produces text such as "zenmerex-file-v2|0|1" for a single-piece file, and sealFile and
     * openFile must build it identically.
     */
    private fun pieceAad(
        index: Long,
        last: Boolean,
    ): ByteArray = "zenmerex-file-v2|$index|${if (last) 1 else 0}".encodeToByteArray()

    /**
     * Small payloads get their own random key and one AES-GCM seal. Sealed.sha256 hashes the
     * ciphertext, the same value matches later compares.
     */
    fun seal(plain: ByteArray): Sealed {
        val key = Crypto.randomBytes(32)
        return Sealed(key, Crypto.aesGcmEncrypt(key, plain))
    }

    fun open(
        key: ByteArray,
        payload: ByteArray,
    ): ByteArray? = Crypto.aesGcmDecrypt(key, payload)

    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /**
     * SHA-256 in URL-safe base64 without padding, the same encoding sealFile and matchesFile
     * produce for streamed files.
     */
    fun hash(payload: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(Crypto.sha256(payload))

    fun matches(
        ref: Ref,
        payload: ByteArray,
    ): Boolean = ref.sha256 == null || ref.sha256 == hash(payload)

    /**
     * The "placeholder" flag is read back by isPlaceholder, and "files" by parse.
     */
    fun meta(
        files: List<Ref>,
        placeholder: Boolean,
    ): JsonObject =
        jsonOf(
            "v" to 1,
            "placeholder" to placeholder,
            "files" to files.map { refJson(it) },
        )

    /**
     * Optional fields that are null are left out, and parseRef reads them back as null.
     */
    fun refJson(f: Ref): JsonObject =
        buildMap<String, JsonElement> {
            put("blob", f.blob.toJsonElement())
            put("key", f.key.toJsonElement())
            put("name", f.name.toJsonElement())
            f.mime?.let { put("mime", it.toJsonElement()) }
            put("size", f.size.toJsonElement())
            put("kind", f.kind.id.toJsonElement())
            f.width?.let { put("width", it.toJsonElement()) }
            f.height?.let { put("height", it.toJsonElement()) }
            f.thumb?.let { put("thumb", it.toJsonElement()) }
            f.durationMs?.let { put("durationMs", it.toJsonElement()) }
            f.wave?.let { put("wave", it.toJsonElement()) }
            f.sha256?.let { put("sha256", it.toJsonElement()) }
            f.piece?.let { put("piece", it.toJsonElement()) }
        }.let(::JsonObject)

    /**
     * A missing or non-array list gives an empty result, and entries without blob or key are
     * dropped.
     */
    fun parse(meta: JsonElement?): List<Ref> = getArr(get(get(meta, META), "files")).orEmpty().mapNotNull(::parseRef)

    fun parseRef(f: JsonElement?): Ref? {
        val blob = getStr(get(f, "blob")) ?: return null
        val key = getStr(get(f, "key")) ?: return null
        // Missing values fall back: a blank name becomes "файл", size 0, and an unknown kind
        // becomes File. A piece outside 1..16 MiB is dropped to null, so openFile then treats the
        // file as one whole blob.
        return Ref(
            blob = blob,
            key = key,
            name = getStr(get(f, "name"))?.takeIf { it.isNotBlank() } ?: "файл",
            mime = getStr(get(f, "mime")),
            size = getLong(get(f, "size")) ?: 0,
            kind = Kind.entries.firstOrNull { it.id == getStr(get(f, "kind")) } ?: Kind.File,
            width = getLong(get(f, "width"))?.toInt(),
            height = getLong(get(f, "height"))?.toInt(),
            thumb = getStr(get(f, "thumb")),
            durationMs = getLong(get(f, "durationMs"))?.toInt(),
            wave = getStr(get(f, "wave")),
            sha256 = getStr(get(f, "sha256")),
            piece = getLong(get(f, "piece"))?.toInt()?.takeIf { it in 1..16 * 1024 * 1024 },
        )
    }

    fun isPlaceholder(meta: JsonElement?): Boolean = getBool(get(get(meta, META), "placeholder")) == true

    fun placeholderText(files: List<Ref>): String {
        val images = files.count { it.isImage }
        val others = files.filterNot { it.isImage }
        // Branch order matters: a single voice, round or video file is named by type first. A mix
        // like 2 images plus one PDF falls through to the last branch and gives "📎 3 файла", while
        // 3 images alone give "📷 3 фото".
        return when {
            files.isEmpty() -> ""
            files.size == 1 && files[0].isVoice ->
                "🎤 Голосовое" + (files[0].durationMs?.let { " ${clock(it)}" } ?: "")
            files.size == 1 && files[0].isRound ->
                "⭕ Видеосообщение" + (files[0].durationMs?.let { " ${clock(it)}" } ?: "")
            files.size == 1 && files[0].kind == Kind.Video ->
                "🎬 Видео" + (files[0].durationMs?.let { " ${clock(it)}" } ?: "")
            others.isEmpty() -> if (images == 1) "📷 Фото" else "📷 $images фото"
            images == 0 && others.size == 1 -> "📎 ${others.single().name}"
            images == 0 -> "📎 ${others.size} ${files(others.size)}"
            else -> "📎 ${files.size} ${files(files.size)}"
        }
    }

    /**
     * Minutes are not wrapped into hours: 75000 ms gives "1:15", and 3725000 ms gives "62:05".
     */
    fun clock(ms: Int) = "${ms / 1000 / 60}:${(ms / 1000 % 60).toString().padStart(2, '0')}"

    private fun files(n: Int) = ruPlural(n, "файл", "файла", "файлов")

    /**
     * With the defaults this yields "файл больше 2 ГБ", via sizeLabel's gigabyte branch.
     */
    fun overLimit(
        what: String = "файл",
        limit: Long = MAX_BYTES,
    ) = "$what больше ${sizeLabel(limit)}"

    /** Русская запись размера: Б, КБ, МБ или ГБ. */
    fun sizeLabel(bytes: Long): String =
        when {
            bytes < 1024 -> "$bytes Б"
            // Kilobytes round up, so 1025 bytes shows as "2 КБ".
            bytes < 1024 * 1024 -> "${(bytes + 1023) / 1024} КБ"
            // Megabytes run up to 1000 MiB, so the label never reads four digits. The Russian
            // locale prints a decimal comma, for example 1572864 gives "1,5 МБ".
            bytes < 1024 * 1024 * 1000 -> String.format(Locale.forLanguageTag("ru"), "%.1f МБ", bytes / 1048576.0)
            else -> String.format(Locale.forLanguageTag("ru"), "%.1f ГБ", bytes / 1048576.0 / 1024.0).replace(",0 ", " ")
        }

    /**
     * Картинка-вложение для ссылки: по номеру из [PeopleFileLinks], иначе по
     * имени файла (или .jpg с тем же именем без расширения).
     */
    fun pictureFor(
        url: String,
        files: List<Ref>,
    ): Ref? {
        // A numbered link decides alone: if that index is missing or not an image, no name lookup
        // follows.
        PeopleFileLinks.indexOf(url)?.let { return files.getOrNull(it)?.takeIf { f -> f.isImage } }
        val pictures = files.filter { it.isImage }
        if (pictures.isEmpty() || MarkdownImages.isWeb(url)) return null
        val name = MarkdownImages.nameOf(url)
        // An exact name match, ignoring case, is tried first. After that, a .jpg with the same
        // base name is tried, so "photo.png" can match "photo.jpg".
        return pictures.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: pictures.firstOrNull {
                it.name.endsWith(".jpg", ignoreCase = true) &&
                    it.name.base().equals(name.base(), ignoreCase = true)
            }
    }

    /**
     * A name with no dot is returned whole as its own base.
     */
    private fun String.base() = substringBeforeLast('.', this)
}
