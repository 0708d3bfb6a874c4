package com.zenmerex.app.core.term

import com.zenmerex.app.core.text.SafeLinks

/**
 * Finds URLs in terminal text. A URL is a maximal run of link characters;
 * when it runs to the last column, the rest of it continues on the next
 * grid row and is joined on.
 */
object TermLinks {

    private val START = Regex("https?://")

    /** RFC 3986 URL characters plus the `[ ]` of IPv6 literals. */
    private val LINK_CHARS = Regex("[A-Za-z0-9\\-._~:/?#\\[\\]@!\$&'()*+,;=%]+")

    /**
     * URLs in [lines] for a terminal [cols] wide, in reading order, deduped.
     * A match that runs to the last column and continues on the next line
     * is joined with it (trailing spaces are the terminal's padding).
     */
    fun find(lines: List<String>, cols: Int): List<String> {
        val out = mutableListOf<String>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            // Resume after an absorbed continuation: those rows must be
            // consumed, or their URL text shows up as separate "links".
            var resume = i + 1
            var from = 0
            while (true) {
                val start = START.find(line, from) ?: break
                val head = LINK_CHARS.matchAt(line, start.range.first)?.value
                    ?: break
                var url = head
                var end = start.range.first + head.length
                var row = i
                // Continue while the match runs to the last column: that
                // is where the terminal wrapped the URL.
                while (end >= cols - 2 && row + 1 < lines.size) {
                    val next = lines[row + 1]
                    val more = next.trim()
                    // A continuation row must be link characters throughout after trimming; any
                    // inner space or other character ends the join.
                    if (more.isEmpty() || !LINK_CHARS.matches(more)) { break }
                    url += more
                    // Measured on the continuation row itself, so a further row is joined only if
                    // this one also reaches the last columns.
                    end = next.trimEnd().length
                    row++
                }
                url = SafeLinks.trimTrailing(url, ".,]'\"")
                out += url
                from = start.range.first + head.length
                if (row > i) {
                    resume = row + 1
                    break
                }
            }
            i = resume
        }
        // Keeps the first occurrence of each URL, so reading order holds.
        return out.distinct()
    }

    /**
     * Completes [url] by its longest continuation among the links found on
     * [screen]. Returns [url] untouched when there is no screen or no link
     * on it starts with [url].
     */
    fun complete(url: String, screen: TermScreen?): String {
        if (screen == null) { return url }
        // History rows are included, so scrollback links can complete too.
        val lines = screen.lines.indices.map { screen.text(it) }
        return find(lines, screen.cols)
            .filter { it.startsWith(url) }
            .maxByOrNull { it.length }
            ?: url
    }

    /** The trimmed [text] if it is a loopback URL, otherwise null. */
    fun loopback(text: String): String? {
        val clean = text.trim()
        return if (LOOPBACK.matches(clean)) clean else null
    }

    private val LOOPBACK =
        Regex(
            "^https?://(127\\.0\\.0\\.1|localhost|\\[::1])(:\\d+)?(/\\S*)?$",
            RegexOption.IGNORE_CASE,
        )
}
