/*
 * Builds a rich clipboard payload from a styled selection. It cuts the text at every span and
 * URL-link boundary, labels each piece as bold, italic, strike, code or link, and merges
 * neighbours that look the same into runs. Each run is then rendered twice, as HTML and as
 * markdown, with the markers wrapped around the run's whitespace-trimmed core, while the raw text
 * is kept as the plain form. A null result means the selection was empty or no run carried any
 * styling.
 */
package com.zenmerex.app.core.text

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import com.zenmerex.app.ui.theme.monoFamily

/**
 * Copy of arbitrary selections: the plain text plus HTML and markdown that
 * keep the styling — bold, italic, strikethrough, inline code, links.
 * Returns null when the selection carries no styling worth keeping.
 */
object SelectionCopy {

    fun of(selected: AnnotatedString): RichCopy.Clip? {
        if (selected.isEmpty()) return null

        // Per-range style survey: which cuts matter, what each run looks like.
        val links = selected.getLinkAnnotations(0, selected.text.length)
            .filter { it.item is LinkAnnotation.Url }
        // The sorted set clamps boundaries to the text and drops duplicates. For example, spans
        // 2..5 and 4..9 over a 10-char text give cuts 0,2,4,5,9,10, so each consecutive pair is a
        // piece that lies wholly inside or wholly outside every span.
        val cuts = sortedSetOf(0, selected.text.length).apply {
            selected.spanStyles.forEach {
                add(it.start.coerceIn(0, selected.text.length))
                add(it.end.coerceIn(0, selected.text.length))
            }
            links.forEach {
                add(it.start.coerceIn(0, selected.text.length))
                add(it.end.coerceIn(0, selected.text.length))
            }
        }.toList()

        data class Look(
            val bold: Boolean = false,
            val italic: Boolean = false,
            val strike: Boolean = false,
            val code: Boolean = false,
            val url: String? = null,
        ) {
            val plain get() = !bold && !italic && !strike && !code && url == null
        }

        val runs = buildList<Pair<String, Look>> {
            for (i in 0 until cuts.size - 1) {
                val (start, end) = cuts[i] to cuts[i + 1]
                if (start >= end) continue
                // A piece takes a link or style only when that annotation fully contains it; if
                // links overlap, the first one that matches wins.
                val url = links.firstOrNull { it.start <= start && end <= it.end }?.item
                    ?.let { (it as LinkAnnotation.Url).url }
                val styles = selected.spanStyles
                    .filter { it.start <= start && end <= it.end }
                    .map { it.item }
                // Bold is suppressed inside links, so link text never gets strong or ** markers. A
                // weight of 600 or more counts as bold, and a missing weight counts as 0.
                val look = Look(
                    bold = url == null && styles.any { (it.fontWeight?.weight ?: 0) >= 600 },
                    italic = styles.any { it.fontStyle == FontStyle.Italic },
                    strike = styles.any {
                        it.textDecoration?.contains(TextDecoration.LineThrough) == true
                    },
                    code = styles.any {
                        it.fontFamily == monoFamily || it.fontFamily == FontFamily.Monospace
                    },
                    url = url,
                )
                val last = lastOrNull()
                val chunk = selected.text.substring(start, end)
                // Merging equal looks keeps markers from splitting. For example, italic pieces
                // "ab" and "cd" become one run rendered as *abcd* rather than *ab**cd*.
                if (last != null && last.second == look) {
                    this[lastIndex] = last.first + chunk to look
                } else {
                    add(chunk to look)
                }
            }
        }

        // Nothing to mark up: a plain-text clipboard is all we have.
        if (runs.all { it.second.plain }) return null

        fun escape(s: String) = s
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")

        // Character.isSpaceChar also catches Unicode space separators such as the no-break space,
        // which isWhitespace does not count.
        fun isGap(c: Char) = c.isWhitespace() || Character.isSpaceChar(c)

        // Keep gap whitespace OUTSIDE the emphasis markers: "**bold **" is not
        // valid markdown (the space just before the closing ** kills the bold),
        // so marks wrap trimmed cores and the gaps stay plain text beside them.
        // The plain clipboard always keeps the raw run text.
        fun html(chunk: String, look: Look): String {
            // Newlines become <br> in every HTML piece, including the untouched lead and tail
            // gaps.
            if (look.plain) return escape(chunk).replace("\n", "<br>")
            val core = chunk.trim(::isGap)
            if (core.isEmpty()) return escape(chunk).replace("\n", "<br>")
            // The core starts with a non-gap character, so its first occurrence cannot begin
            // inside the leading gap, and indexOf returns exactly the gap's length.
            val lead = chunk.substring(0, chunk.indexOf(core))
            val tail = chunk.substring(lead.length + core.length)
            var out = escape(core).replace("\n", "<br>")
            // Wrapping goes from the inside out: code innermost and the link outermost. For
            // example, bold italic code "x" gives <strong><em><code>x</code></em></strong>.
            if (look.code) out = "<code>$out</code>"
            if (look.strike) out = "<s>$out</s>"
            if (look.italic) out = "<em>$out</em>"
            if (look.bold) out = "<strong>$out</strong>"
            if (look.url != null) out = "<a href=\"${escape(look.url)}\">$out</a>"
            return escape(lead).replace("\n", "<br>") + out + escape(tail).replace("\n", "<br>")
        }

        fun markdown(chunk: String, look: Look): String {
            if (look.plain) return chunk
            val core = chunk.trim(::isGap)
            // A styled run made only of whitespace is emitted unmarked, matching the HTML path.
            if (core.isEmpty()) return chunk
            val lead = chunk.substring(0, chunk.indexOf(core))
            val tail = chunk.substring(lead.length + core.length)
            var out = core
            if (look.code) out = "`$out`"
            if (look.strike) out = "~~$out~~"
            if (look.italic) out = "*$out*"
            if (look.bold) out = "**$out**"
            if (look.url != null) out = "[$out](${look.url})"
            return lead + out + tail
        }

        // The plain text is the whole selection unchanged, not rebuilt from the runs.
        return RichCopy.Clip(
            plain = selected.text,
            html = runs.joinToString("") { html(it.first, it.second) },
            markdown = runs.joinToString("") { markdown(it.first, it.second) },
        )
    }
}
