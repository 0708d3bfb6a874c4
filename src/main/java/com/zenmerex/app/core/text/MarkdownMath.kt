package com.zenmerex.app.core.text

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString

/**
 * LaTeX inside markdown: `$…$` and `\(…\)` inline, `$$…$$` and `\[…\]` as display blocks. Code
 * spans and fenced code are left alone. A markdown parser would take formulas apart, so [mark]
 * hides each inline formula behind one private-use character that passes through parsing intact.
 */
object MarkdownMath {
    /** One formula: [source] is the LaTeX between the delimiters, [written] the text as typed. */
    data class Formula(val source: String, val display: Boolean, val written: String)

    /** Markdown whose inline formulas stand as placeholder characters, keys of [formulas]. */
    class Marked(val markdown: String, val formulas: Map<Char, Formula>) {
        /** [text] with each placeholder turned back into the formula as written. */
        fun restore(text: AnnotatedString): AnnotatedString {
            if (formulas.isEmpty()) return text
            return buildAnnotatedString {
                var from = 0
                text.text.forEachIndexed { i, c ->
                    val f = formulas[c] ?: return@forEachIndexed
                    append(text.subSequence(from, i))
                    append(f.written)
                    from = i + 1
                }
                append(text.subSequence(from, text.length))
            }
        }
    }

    /** A piece of a message: markdown with inline formulas marked, or a display formula. */
    sealed interface Part {
        data class Text(val marked: Marked) : Part
        data class Block(val formula: Formula) : Part
    }

    private class Found(val start: Int, val end: Int, val formula: Formula)

    private const val FIRST_MARK = '\uE000'
    private const val LAST_MARK = '\uF8FF'

    /** Whether [md] holds any formula. */
    fun has(md: String): Boolean = scan(md).isNotEmpty()

    /** Every formula of [md], in order. */
    fun formulas(md: String): List<Formula> = scan(md).map { it.formula }

    /** Inline formulas hidden behind placeholders; display formulas stay as they are. */
    fun mark(src: String): Marked = marked(src, scan(src).filter { !it.formula.display })

    /** [markdown] cut at its display formulas; the text between them comes [mark]ed. */
    fun split(markdown: String): List<Part> {
        val found = scan(markdown)
        if (found.none { it.formula.display }) return listOf(Part.Text(marked(markdown, found)))
        val parts = ArrayList<Part>()
        var from = 0
        fun text(to: Int) {
            val piece = markdown.substring(from, to)
            if (piece.isNotBlank()) {
                parts.add(Part.Text(marked(piece, found.filter { !it.formula.display && it.start >= from && it.end <= to }
                    .map { Found(it.start - from, it.end - from, it.formula) })))
            }
        }
        for (f in found.filter { it.formula.display }) {
            text(f.start)
            parts.add(Part.Block(f.formula))
            from = f.end
        }
        text(markdown.length)
        return parts
    }

    private fun marked(src: String, inline: List<Found>): Marked {
        if (inline.isEmpty()) return Marked(src, emptyMap())
        val used = src.toSet()
        val free = (FIRST_MARK..LAST_MARK).asSequence().filter { it !in used }.iterator()
        val formulas = LinkedHashMap<Char, Formula>()
        val out = StringBuilder()
        var from = 0
        for (f in inline) {
            if (!free.hasNext()) break
            val c = free.next()
            out.append(src, from, f.start).append(c)
            formulas[c] = f.formula
            from = f.end
        }
        out.append(src, from, src.length)
        return Marked(out.toString(), formulas)
    }

    /** The formulas of [s] outside code, in order. */
    private fun scan(s: String): List<Found> {
        val out = ArrayList<Found>()
        var i = 0
        var lineStart = true
        while (i < s.length) {
            val c = s[i]
            when {
                // A fence runs to the next fence line, or to the end.
                lineStart && s.startsWith("```", i) -> {
                    val close = s.indexOf("\n```", i + 3)
                    i = if (close < 0) s.length else (s.indexOf('\n', close + 4).takeIf { it >= 0 } ?: s.length)
                    continue
                }
                c == '`' -> {
                    var n = 0
                    while (i + n < s.length && s[i + n] == '`') n++
                    val close = s.indexOf("`".repeat(n), i + n)
                    i = if (close < 0) i + n else close + n
                    lineStart = false
                    continue
                }
                c == '\\' && i + 1 < s.length && (s[i + 1] == '(' || s[i + 1] == '[') -> {
                    val display = s[i + 1] == '['
                    val close = s.indexOf(if (display) "\\]" else "\\)", i + 2)
                    if (close > i + 2) {
                        out.add(Found(i, close + 2, Formula(s.substring(i + 2, close).trim(), display, s.substring(i, close + 2))))
                        i = close + 2
                        lineStart = false
                        continue
                    }
                    i += 2
                }
                c == '\\' -> i += 2
                c == '$' && s.startsWith("$$", i) -> {
                    val close = s.indexOf("$$", i + 2)
                    if (close > i + 2 && s.substring(i + 2, close).isNotBlank()) {
                        out.add(Found(i, close + 2, Formula(s.substring(i + 2, close).trim(), true, s.substring(i, close + 2))))
                        i = close + 2
                        lineStart = false
                        continue
                    }
                    i += 2
                }
                c == '$' -> {
                    val close = inlineClose(s, i)
                    if (close > 0) {
                        out.add(Found(i, close + 1, Formula(s.substring(i + 1, close), false, s.substring(i, close + 1))))
                        i = close + 1
                        lineStart = false
                        continue
                    }
                    i++
                }
                else -> i++
            }
            lineStart = i > 0 && i <= s.length && s[i - 1] == '\n'
        }
        return out
    }

    /**
     * The closing `$` of an inline formula opened at [open], or -1. As with prices ("$5 and $10"),
     * the formula must not start or end with a space, must stay on one line, and the closing `$`
     * must not be followed by a digit.
     */
    private fun inlineClose(s: String, open: Int): Int {
        val first = open + 1
        if (first >= s.length || s[first].isWhitespace() || s[first] == '$') return -1
        var j = first
        while (j < s.length) {
            when (s[j]) {
                '\n' -> return -1
                '\\' -> j++
                '$' -> {
                    if (s[j - 1].isWhitespace()) return -1
                    if (j + 1 < s.length && s[j + 1].isDigit()) return -1
                    return j
                }
            }
            j++
        }
        return -1
    }
}
