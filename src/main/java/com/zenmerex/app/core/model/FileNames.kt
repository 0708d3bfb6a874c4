package com.zenmerex.app.core.model

/**
 * Чистка имени файла + дописывание расширения по mime для имён вложений.
 */
object FileNames {
    /** Расширения, по которым ищется расширение для mime. */
    private val KNOWN = listOf(
        "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif",
        "mp4", "m4v", "mov", "webm", "mkv", "3gp",
        "pdf", "md", "csv", "html", "json", "xml", "zip", "epub",
        "rtf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods",
    )

    /** Собственное соответствие mime → расширение, главнее поиска по KNOWN. */
    private val OWN = mapOf(
        "text/plain" to "txt",
        "audio/mp4" to "m4a",
        "audio/x-m4a" to "m4a",
        "audio/aac" to "aac",
        "audio/mpeg" to "mp3",
        "audio/ogg" to "ogg",
        "audio/opus" to "opus",
        "audio/wav" to "wav",
        "audio/x-wav" to "wav",
        "audio/webm" to "weba",
    )

    /** Оставляет буквы и цифры плюс символы из `keep`; всё остальное становится
     * `instead`. Результат обрезается до `limit`. */
    fun safe(
        name: String,
        keep: String = "._ -",
        limit: Int = 120,
        instead: Char = '_',
    ): String {
        val sb = StringBuilder()
        for (ch in name) {
            // The check is Unicode-aware, so non-Latin letters survive. "a/b:c" becomes "a_b_c".
            val kept = ch.isLetterOrDigit() || ch in keep
            sb.append(if (kept) ch else instead)
        }
        val s = sb.toString()
        // This cut can drop an extension. forAttachment passes Int.MAX_VALUE here and leaves
        // truncation to withExtension.
        return s.take(limit)
    }

    /** Чистка имени и дописывание расширения, определяемого по mime.
     * Запасной вариант - `file`. */
    fun forAttachment(name: String, mime: String?, limit: Int = 120): String {
        // Trimming comes first because space is in keep. Trailing dots and spaces are removed so
        // the appended extension doesn't give "name..pdf".
        val base = safe(name.trim(), limit = Int.MAX_VALUE)
            .trimEnd('.', ' ')
            .ifEmpty { "file" }
        return withExtension(base, mime, limit = limit)
    }

    /** Дописывает расширение по mime, если у имени нет своего известного; итоговая
     * строка обрезается до `limit` с сохранением последнего расширения. */
    fun withExtension(name: String, mime: String?, limit: Int = 120): String {
        val base = name.trimEnd('.', ' ').ifEmpty { "file" }
        val ext = extFor(mime)
        // Своему расширению верят, только если mime-db его знает или оно есть в OWN.
        val ownExt = MediaRefs.ext(base)
        val hasExt = ownExt.isNotEmpty() &&
            (MediaRefs.mime(base) != "application/octet-stream" || ownExt in OWN.values)
        // "a.txt" with "audio/mpeg" stays "a.txt" because txt is in OWN, so no mp3 is appended.
        val out = if (ext != null && !hasExt && ownExt != ext) "$base.$ext" else base
        if (out.length <= limit) return out
        val existing = MediaRefs.ext(out)
        // Requiring existing.length < limit - 1 leaves room for the dot and at least one stem
        // character. With limit 10, "abcdefghijkl.pdf" becomes "abcdef.pdf".
        if (existing.isNotEmpty() && existing.length < limit - 1) {
            val stem = out.dropLast(existing.length + 1)
            return stem.take(limit - existing.length - 1) + ".$existing"
        }
        // The extension can't fit, so a plain cut is the only option.
        return out.take(limit)
    }

    /** Расширение по mime: сначала OWN, потом первое из KNOWN с тем же mime.
     * null для `application/octet-stream` и отсутствующего/пустого mime. */
    fun extFor(mime: String?): String? {
        // Parameters and case are dropped: "Text/Plain; charset=UTF-8" becomes "txt".
        val m = mime?.substringBefore(';')?.trim()?.lowercase()
            ?.takeIf { it.isNotEmpty() && it != "application/octet-stream" }
            ?: return null
        OWN[m]?.let { return it }
        // When several KNOWN entries share a mime, the earlier one in the list wins.
        return KNOWN.firstOrNull { MediaRefs.mime("x.$it") == m }
    }
}
