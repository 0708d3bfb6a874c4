package com.zenmerex.app.core.plans

import java.net.URLDecoder

/**
 * Document markup for plan notes — a small slice of CommonMark, built in.
 *
 * The dialect:
 *  - `# … ######`            → a heading at that level
 *  - a bare line             → a paragraph
 *  - `- ` / `* ` / `+ `      → a list item · `- [ ] ` a checkbox
 *  - `` `…` ``               → inline code
 *  - `**…**`                 → bold
 *  - `[text](https://…)`     → a link
 *  - `![caption](note-file:<blob>)` → a picture — our own scheme, not a URL
 *  - `[text](note:<plan id>)` → a link to another note
 */
object NoteMarkdown {

    /**
     * A picture is stored as `![caption](note-file:<blob>)`. The `note-file:` scheme tells a note's
     * own blob apart from a URL, and only the blob name is stored.
     */
    const val PICTURE = "note-file:"

    /** A link to another note is stored as `note:<plan id>`. Like [PICTURE] it is our own scheme. */
    const val NOTE_LINK = "note:"

    /**
     * The caption excludes "]" and line breaks, matching what picture writes.
     */
    private val PICTURE_LINE = Regex("^\\s*!\\[([^\\]\\n]*)]\\(\\s*<?([^)\\s>]+)>?\\s*\\)\\s*$")
    private val FENCE = Regex("^\\s{0,3}(```|~~~)")
    private val TASK = Regex("^(\\s*(?:[-*+]|\\d+[.)])\\s+)\\[([ xX])](?=\\s|$)")
    private val BULLET = Regex("^(\\s*)([-*+])(\\s+)")
    private val HEADING = Regex("^(#{1,6})(\\s+)")

    /** The markup line that places [blob] with [caption]; `]` and line breaks are kept out of the caption. */
    fun picture(caption: String, blob: String): String =
        "![${caption.replace("]", ")").replace("\n", " ").trim()}]($PICTURE$blob)"

    /**
     * The blob a destination names, or null for any other link. The destination may be wrapped in
     * `<…>`, the CommonMark bracketed form.
     */
    fun blobOf(url: String): String? {
        val destination = url.trim().removePrefix("<").removeSuffix(">")
        return destination
            .takeIf { it.startsWith(PICTURE) }
            ?.removePrefix(PICTURE)
            ?.ifBlank { null }
    }

    /**
     * The plan id a destination points at, or null for any other link. The id is URL-decoded
     * (a `+` stays a `+`); if decoding fails the raw id is used.
     */
    fun noteOf(url: String): String? =
        url
            .trim()
            .takeIf { it.startsWith(NOTE_LINK) }
            ?.removePrefix(NOTE_LINK)
            ?.removePrefix("//")
            ?.let { runCatching { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }.getOrDefault(it) }
            ?.trim()
            ?.ifEmpty { null }

    /** (caption, destination) if the line is the picture syntax and nothing else on it. */
    fun pictureLine(line: String): Pair<String, String>? =
        PICTURE_LINE.find(line)?.let { it.groupValues[1] to it.groupValues[2] }

    /**
     * The note as plain text. A picture keeps its caption (a picture with no caption is dropped),
     * everything else loses its markers and keeps its words.
     *
     * Fence lines are dropped, and the lines inside a fenced code block are kept untouched.
     */
    fun plain(md: String): String {
        var inFence = false
        return md.lineSequence().mapNotNull { raw ->
            if (FENCE.containsMatchIn(raw)) {
                // A fence line of either kind flips the state and is never output itself.
                inFence = !inFence
                return@mapNotNull null
            }
            if (inFence) return@mapNotNull raw
            // A picture line skips all later rewriting, and one with a blank caption is dropped
            // from the output.
            var line = pictureLine(raw)?.let { (caption, _) -> return@mapNotNull caption.takeIf { it.isNotBlank() }?.let { "🖼 $it" } } ?: raw
            // The task pattern is tried before the bullet pattern because a checkbox line is also
            // a bullet; the other order would give "• [ ] …". It also matches numbered items such
            // as "1. [x]".
            TASK.find(line)?.let { m ->
                line = (if (m.groupValues[2].isBlank()) "☐ " else "☑ ") + line.substring(m.range.last + 1).trimStart()
            } ?: BULLET.find(line)?.let { m -> line = m.groupValues[1] + "• " + line.substring(m.range.last + 1) }
            // Whitespace is required after the hashes, so "#tag" is kept.
            line = HEADING.replace(line, "")
            line = line.replace(Regex("^\\s*>\\s?"), "")
            // Pictures go before links, because the link pattern would also match "[cap](…)" and
            // leave a stray "!" behind.
            line = line.replace(Regex("!\\[([^\\]]*)]\\([^)]*\\)"), "$1")
            // The link text must be non-empty, so "[](…)" stays as written.
            line = line.replace(Regex("\\[([^\\]]+)]\\([^)]*\\)"), "$1")
            line.replace("**", "").replace("__", "").replace("`", "")
        }.joinToString("\n")
    }

    /**
     * Flip the checkbox whose `[` sits at [offset]. Only `[ ]`, `[x]` and `[X]` flip; anything else
     * leaves the markup as it is.
     */
    fun toggleTask(md: String, offset: Int): String {
        val open = offset.takeIf { it in md.indices }?.takeIf { md[it] == '[' } ?: return md
        // "[" must be followed by one mark and then "]"; for example "[ ]" at offset 4 needs "]"
        // at offset 6.
        if (open + 2 >= md.length || md[open + 2] != ']') return md
        val mark = md[open + 1]
        if (mark != ' ' && mark != 'x' && mark != 'X') return md
        // Exactly one character is swapped, so the length stays the same and every other offset
        // into the note still points at the same place.
        return md.substring(0, open + 1) + (if (mark == ' ') 'x' else ' ') + md.substring(open + 2)
    }

    /** The caption the picture of [blob] has in [md], or null if there is no such picture or its caption is empty. */
    fun captionOf(md: String, blob: String): String? =
        Regex("!\\[([^\\]\\n]*)]\\(\\s*<?${Regex.escape(PICTURE + blob)}>?\\s*\\)")
            .find(md)
            ?.groupValues
            ?.get(1)
            ?.trim()
            ?.ifEmpty { null }

    /**
     * The note as text for sharing: the title, then the body. A picture line of our own scheme is
     * replaced by its caption (or a generic word if it has none); all other lines stay as they are.
     */
    fun forSharing(title: String, md: String): String {
        // Only pictures of the note-file scheme are rewritten; other image lines are kept as
        // written.
        val body =
            md.lines().joinToString("\n") { line ->
                pictureLine(line)?.let { (caption, url) -> if (blobOf(url) != null) "🖼 ${caption.ifBlank { "картинка" }}" else line } ?: line
            }
        // Empty parts are dropped, so an empty title leaves only the body, with no leading blank
        // lines.
        return listOf(title.trim(), body.trim()).filter { it.isNotEmpty() }.joinToString("\n\n")
    }
}
