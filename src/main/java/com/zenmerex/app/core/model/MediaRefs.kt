/*
 * Classifies file names by extension into a FileKind and a mime type, pulls local paths out of
 * Markdown link destinations, and resolves such paths against a session's working folder or home.
 * ext reads only the last segment through RemotePath.name, so a dot in a folder name never counts,
 * and kind and mime lower-case it before lookup. extract runs LINK over the text, strips angle
 * brackets, and passes each destination to local(), which drops anchors, mail and web links and
 * decodes file URIs and %-escapes. resolve reuses local() without %-decoding before joining the
 * path with cwd or home.
 */
package com.zenmerex.app.core.model

import java.net.URI
import java.net.URLDecoder

/**
 * File references in chat text and names: the paths an agent's Markdown points at, the kind and
 * mime of a file by its extension, and where a path lands on the session's machine.
 */
object MediaRefs {
    /**
     * Public, unlike the other sets. svg is in MIME but not here, so an svg gets image/svg+xml as
     * its mime yet kind Other.
     */
    val IMAGE = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif")
    private val VIDEO = setOf("mp4", "m4v", "mov", "webm", "mkv", "3gp", "avi")
    private val MARKDOWN = setOf("md", "markdown")
    private val TEXT = setOf(
        "txt", "log", "csv", "tsv", "json", "jsonl", "xml", "yaml", "yml", "toml", "ini", "conf", "cfg", "env",
        "sh", "bash", "ps1", "bat", "cmd", "py", "js", "mjs", "ts", "tsx", "jsx", "kt", "kts", "java", "gradle",
        "c", "h", "cpp", "hpp", "cs", "go", "rs", "rb", "php", "swift", "sql", "css", "scss", "html", "htm",
        "vue", "diff", "patch",
    )

    /** Mime by lower-case extension; names not listed are application/octet-stream. */
    private val MIME = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
        "webp" to "image/webp", "bmp" to "image/bmp", "heic" to "image/heic", "heif" to "image/heif",
        "svg" to "image/svg+xml",
        "mp4" to "video/mp4", "m4v" to "video/x-m4v", "mov" to "video/quicktime", "webm" to "video/webm",
        "mkv" to "video/x-matroska", "3gp" to "video/3gpp", "avi" to "video/x-msvideo",
        "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "aac" to "audio/aac", "ogg" to "audio/ogg",
        "opus" to "audio/ogg", "wav" to "audio/wav", "weba" to "audio/webm", "flac" to "audio/flac",
        "pdf" to "application/pdf", "md" to "text/markdown", "markdown" to "text/markdown",
        "txt" to "text/plain", "log" to "text/plain", "csv" to "text/csv", "html" to "text/html",
        "htm" to "text/html", "css" to "text/css", "json" to "application/json", "xml" to "application/xml",
        "zip" to "application/zip", "epub" to "application/epub+zip", "rtf" to "application/rtf",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.ms-powerpoint",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "odt" to "application/vnd.oasis.opendocument.text",
        "ods" to "application/vnd.oasis.opendocument.spreadsheet",
    )

    /** Round video messages are recorded as `video_note_<time>.mp4`. */
    private const val ROUND_PREFIX = "video_note_"

    /** `![alt](dest)` or `[text](dest)`; dest may sit in <...> and carry a "title". */
    private val LINK = Regex("""!?\[[^\]]*]\(\s*(<[^>]*>|[^)\s]+)(?:\s+"[^"]*")?\s*\)""")

    /** Extension as written after the last dot of the last path segment; "" when there is none. */
    fun ext(name: String): String = RemotePath.name(name).substringAfterLast('.', "")

    /**
     * The extension is lower-cased first, so "PHOTO.JPG" gives image/jpeg. A name without a dot
     * gives "" and falls to application/octet-stream.
     */
    fun mime(name: String): String = MIME[ext(name).lowercase()] ?: "application/octet-stream"

    /**
     * Extensions that are in MIME but in none of these sets, such as mp3, svg or zip, come out as
     * Other.
     */
    fun kind(name: String): FileKind = when (ext(name).lowercase()) {
        in IMAGE -> FileKind.Image
        in VIDEO -> FileKind.Video
        "pdf" -> FileKind.Pdf
        in MARKDOWN -> FileKind.Markdown
        in TEXT -> FileKind.Text
        else -> FileKind.Other
    }

    /**
     * A video/ mime counts even without a video extension, so "clip" with "video/MP4" is true,
     * since the mime is compared in lower case.
     */
    fun isVideo(name: String, mime: String?): Boolean =
        mime?.lowercase()?.startsWith("video/") == true || kind(name) == FileKind.Video

    /**
     * Needs both the prefix on the bare name, checked in lower case, and a video extension:
     * "VIDEO_NOTE_1.mp4" is round, "video_note_1.jpg" is not.
     */
    fun isRound(name: String): Boolean =
        RemotePath.name(name).lowercase().startsWith(ROUND_PREFIX) && kind(name) == FileKind.Video

    /**
     * Local paths that the Markdown links and images of [text] point at, in order and once each:
     * web, mail and anchor links are skipped; `file://` URIs and %-escapes are decoded.
     */
    fun extract(text: String): List<String> =
        LINK.findAll(text).mapNotNull { m -> local(m.groupValues[1].removePrefix("<").removeSuffix(">").trim(), true) }
            .distinct().toList()

    /** The local path a link destination names, or null for web, mail and anchor links. */
    private fun local(dest: String, unescape: Boolean): String? {
        // Empty, #anchor and mailto: destinations name no file, so they give null.
        if (dest.isEmpty() || dest.startsWith("#") || dest.startsWith("mailto:", ignoreCase = true)) return null
        if (dest.startsWith("file://", ignoreCase = true)) {
            // URI.path already decodes %-escapes, so no URLDecoder pass follows. A malformed URI,
            // or one with an empty path, gives null.
            return runCatching { URI(dest).path }.getOrNull()?.let { p ->
                // file:///C:/x gives "/C:/x": the drive letter keeps no leading slash.
                if (Regex("^/[A-Za-z]:").containsMatchIn(p)) p.drop(1) else p
            }?.takeIf { it.isNotEmpty() }
        }
        // Any other scheme, such as http or ftp, is not local.
        if ("://" in dest) return null
        // '+' becomes %2B first so URLDecoder keeps a literal plus instead of making it a space:
        // "a+b%20c.md" becomes "a+b c.md". A bad escape keeps the raw text.
        return if (unescape && '%' in dest) runCatching { URLDecoder.decode(dest.replace("+", "%2B"), "UTF-8") }.getOrDefault(dest)
        else dest
    }

    /**
     * Absolute path of [path] on the session's machine: absolute stays (normalized), `~` goes under
     * [home], anything else under [cwd]; null when the needed base is unknown.
     */
    fun resolve(path: String, cwd: String?, home: String?): String? {
        val p = local(path.trim(), false) ?: return null
        // An absolute path is kept before any ~ check. A relative path with a null cwd gives null.
        // "./a.md" with cwd "/w" joins "a.md" onto "/w".
        return when {
            RemotePath.isAbsolute(p) -> RemotePath.norm(p)
            p == "~" -> home?.let(RemotePath::norm)
            // Both slash styles after ~ count as home; when home is null the result is null.
            p.startsWith("~/") || p.startsWith("~\\") -> home?.let { RemotePath.join(it, p.drop(2)) }
            else -> cwd?.let { RemotePath.join(it, p.removePrefix("./")) }
        }
    }

    /** Where a path an agent mentioned (one of [extract]'s) stands on its machine: like [resolve] without `~`. */
    fun outgoingPath(ref: String, cwd: String?): String? =
        if (ref.trim().startsWith("~")) null else resolve(ref, cwd, null)

    /**
     * Media kept to the assistant itself: a hidden file or folder (a segment starting with a dot) in
     * its name or its path, such as an agent's own settings folder.
     */
    fun assistantPrivate(name: String, path: String?): Boolean =
        name.trim().startsWith(".") || path?.split('/', '\\')?.any { it.startsWith(".") } == true
}
