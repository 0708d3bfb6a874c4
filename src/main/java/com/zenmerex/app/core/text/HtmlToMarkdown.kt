/*
 * Turns an HTML fragment into Markdown in three stages: cut out the clipboard fragment or the
 * body, scan it into Text and Tag tokens, then feed those tokens in order into one Converter that
 * appends to a single StringBuilder. The Converter tracks open elements on a stack of tag-name and
 * closing-suffix pairs. Beside it sit stacks for lists and link targets, a blockquote depth, a
 * count of requested newlines and an optional TableBuild. Table cells are first written to the
 * output and then cut back out into TableBuild rows, which are rendered by TableText.markdown when
 * the table ends. finish must run once, after the last token, to close whatever is still open.
 */
package com.zenmerex.app.core.text

/**
 * Converts an HTML fragment to Markdown. It handles headings, bold/italic/strike/code,
 * links, lists, blockquotes and simple tables; anything else becomes plain text.
 */
internal object HtmlToMarkdown {

    /**
     * A new Converter is made per call, so no state carries over between conversions.
     */
    fun convert(html: String): String {
        val fragment = fragmentOf(html)
        val c = Converter()
        for (t in tokenize(fragment)) c.feed(t)
        return c.finish()
    }

    /**
     * Prefer the `<!--StartFragment-->`…`<!--EndFragment-->` markers, else the content
     * between `<body>` and `</body>`.
     */
    private fun fragmentOf(html: String): String {
        val s = html.indexOf("<!--StartFragment-->")
        val e = html.indexOf("<!--EndFragment-->")
        // The offset 20 is the length of "<!--StartFragment-->". The markers are used only when
        // the end marker comes after the start marker; otherwise the whole input is searched.
        val inner = if (s >= 0 && e > s) html.substring(s + 20, e) else html
        val body = Regex("<body[^>]*>", RegexOption.IGNORE_CASE).find(inner)
        // The result starts just past the '>' of the opening body tag and runs up to the first
        // "</body>", or to the end of the input if that closing tag is absent.
        return if (body != null) inner.substring(body.range.last + 1).substringBefore("</body>") else inner
    }

    private sealed interface Token
    private class Text(val text: String) : Token
    private class Tag(val name: String, val closing: Boolean, val attrs: Map<String, String>) : Token

    /** Tolerant scanner: comments, doctypes and script/style blocks are skipped; a `<` that
     *  isn't a real tag (e.g. "a < b") is treated as plain text. */
    private fun tokenize(src: String): List<Token> {
        val out = ArrayList<Token>()
        var i = 0
        while (i < src.length) {
            val lt = src.indexOf('<', i)
            if (lt < 0) {
                out.add(Text(src.substring(i)))
                break
            }
            // Text before the next '<' is kept raw here; entities are decoded later, in
            // Converter.feed.
            if (lt > i) out.add(Text(src.substring(i, lt)))
            if (src.startsWith("<!--", lt)) {
                val end = src.indexOf("-->", lt)
                // An unterminated comment swallows the rest of the input.
                i = if (end < 0) src.length else end + 3
                continue
            }
            val gt = src.indexOf('>', lt)
            if (gt < 0) {
                // A '<' with no later '>' is kept, with everything after it, as text.
                out.add(Text(src.substring(lt)))
                break
            }
            val inner = src.substring(lt + 1, gt).trim()
            i = gt + 1
            if (inner.startsWith("!") || inner.startsWith("?")) continue // doctype, cdata
            // For example, "1 < 2 > 0" gives the inner text "2", which does not start with a
            // letter, so "< 2 >" is emitted as text.
            if (inner.isEmpty() || !(inner[0].isLetter() || inner[0] == '/')) {
                out.add(Text(src.substring(lt, gt + 1))) // not a tag: keep the raw text
                continue
            }
            val closing = inner.startsWith("/")
            // A self-closing "<br/>" and a closing "</p >" both reduce to the bare name, so either
            // form matches later by name alone.
            val body = inner.removePrefix("/").removeSuffix("/").trim()
            val name = body.takeWhile { !it.isWhitespace() }.lowercase()
            if (name == "script" || name == "style") {
                if (!closing) { // skip the whole element, content included
                    val close = src.indexOf("</$name", i, ignoreCase = true)
                    // The skip runs past the first case-insensitive "</script" or "</style" and
                    // its '>'. A stray closing script or style tag is simply dropped.
                    i = if (close < 0) src.length else src.indexOf('>', close).let { if (it < 0) src.length else it + 1 }
                }
                continue
            }
            out.add(Tag(name, closing, if (closing) emptyMap() else attrs(body.substring(name.length))))
        }
        return out
    }

    /**
     * Group 1 is the attribute name; groups 2, 3 and 4 hold a double-quoted, single-quoted or
     * unquoted value, of which at most one matches.
     */
    private val attrRe = Regex("""([a-zA-Z_:][-a-zA-Z0-9_:.]*)\s*(?:=\s*(?:"([^"]*)"|'([^']*)'|([^\s"'>]+)))?""")

    private fun attrs(s: String): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        for (a in attrRe.findAll(s)) {
            val name = a.groupValues[1].lowercase()
            // A bare attribute such as "disabled" maps to "". A repeated name overwrites the
            // earlier value.
            m[name] = decode(a.groups[2]?.value ?: a.groups[3]?.value ?: a.groups[4]?.value ?: "")
        }
        return m
    }

    private val named = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to " ", "copy" to "©", "reg" to "®", "hellip" to "…", "mdash" to "—",
        "ndash" to "–", "laquo" to "«", "raquo" to "»", "bull" to "•", "middot" to "·",
        "rsquo" to "’", "lsquo" to "‘", "ldquo" to "“", "rdquo" to "”", "euro" to "€",
        "deg" to "°", "times" to "×",
    )

    private fun decode(s: String): String {
        if ('&' !in s) return s
        // Decoding is a single pass, so "&amp;lt;" becomes "&lt;" rather than "<". Entities
        // without a trailing semicolon are not matched.
        return Regex("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);").replace(s) { m ->
            val e = m.groupValues[1]
            val cp = when {
                // toIntOrNull yields null on overflow and isValidCodePoint rejects values out of
                // range, so such references fall through to the original text.
                e.startsWith("#x") -> e.substring(2).toIntOrNull(16)?.takeIf { Character.isValidCodePoint(it) }?.let { Character.toChars(it).concatToString() }
                e.startsWith("#") -> e.substring(1).toIntOrNull()?.takeIf { Character.isValidCodePoint(it) }?.let { Character.toChars(it).concatToString() }
                else -> named[e]
            }
            // Unknown names and invalid numbers keep the entity verbatim.
            cp ?: m.value
        }
    }

    private val blockTags = setOf("p", "div", "section", "article", "header", "footer", "table", "tr")
    private val headingTags = mapOf("h1" to 1, "h2" to 2, "h3" to 3, "h4" to 4, "h5" to 5, "h6" to 6)

    private class Converter {
        private val out = StringBuilder()
        private var pre = false
        // Each entry is one open list; an ordered list's counter numbers its items.
        private val lists = ArrayList<IntArray>() // [0]=ordered flag, [1]=counter
        // The suffix is written when the element closes; an empty suffix writes nothing.
        private val marks = ArrayList<Pair<String, String>>() // open elements: tagName to markdown suffix
        // Runs parallel to open <a> entries; null marks a link written as plain text.
        private val links = ArrayList<String?>()
        // The blockquote depth, and so the number of "> " prefixes put at each line start.
        private var quote = 0
        private var pendingBreak = 0 // newlines requested before the next content
        private var itemStart = false
        private var table: TableBuild? = null
        // 0 means no table, 1 the outer table, and higher values nested tables whose rows and
        // cells are not split out.
        private var tableDepth = 0

        private fun lineStart() = out.isEmpty() || out.last() == '\n'

        // Requests at least n newlines before the next content; they are written by flushBreak.
        private fun breakBefore(n: Int) {
            if (pendingBreak < n) pendingBreak = n
        }

        private fun flushBreak() {
            // Breaks requested before any output are dropped, so the result never opens with blank
            // lines.
            if (out.isEmpty()) { pendingBreak = 0; return }
            // Newlines already at the end count toward the request. A pending 2 after one trailing
            // '\n' therefore adds just one more.
            val have = out.takeLastWhile { it == '\n' }.length
            repeat((pendingBreak - have).coerceAtLeast(0)) { out.append('\n') }
            pendingBreak = 0
        }

        private fun write(text: String) {
            if (text.isEmpty()) return
            flushBreak()
            if (lineStart() && quote > 0) out.append("> ".repeat(quote))
            out.append(text)
        }

        fun feed(t: Token) {
            when (t) {
                is Text -> text(decode(t.text))
                is Tag -> tag(t)
            }
        }

        private fun text(s: String) {
            val tb = table
            // A cellFrom below zero means no cell is open, so whitespace between row and cell tags
            // is dropped.
            if (tb != null && tb.cellFrom < 0 && s.isBlank()) return // whitespace between <tr>/<td>s
            if (pre) {
                // Inside <pre> text is copied verbatim, line breaks included, without flushing
                // breaks or adding quote prefixes.
                val lines = s.split('\n')
                for (i in lines.indices) {
                    if (i > 0) out.append('\n')
                    if (lines[i].isNotEmpty()) out.append(lines[i])
                }
                return
            }
            val collapsed = s.replace(Regex("\\s+"), " ")
            if (collapsed.isBlank()) {
                // Whitespace-only text becomes a single space, but only mid-line and when no break
                // is pending.
                if (!lineStart() && pendingBreak == 0 && out.isNotEmpty()) out.append(' ')
                return
            }
            // Leading spaces are dropped where a new line is about to start.
            val run = if (lineStart() || pendingBreak > 0) collapsed.trimStart() else collapsed
            write(run)
        }

        private fun open(mark: String, closing: String = mark) {
            write(mark)
            // The pushed name is empty; callers replace this top entry with the real tag name so
            // that close(n) can find it.
            marks.add("" to closing)
        }

        private fun tag(t: Tag) {
            val n = t.name
            // A </tr> with no open <tr> still ends the current cell and row.
            if (t.closing && n == "tr" && tableDepth <= 1 && marks.none { it.first == "tr" }) {
                closeCell(); endRow(); return
            }
            if (t.closing) return close(n)
            val style = t.attrs["style"]?.lowercase().orEmpty()
            when (n) {
                "strong", "b" -> { open("**"); marks[marks.lastIndex] = n to "**" }
                "em", "i", "cite" -> { open("*"); marks[marks.lastIndex] = n to "*" }
                "del", "s", "strike" -> { open("~~"); marks[marks.lastIndex] = n to "~~" }
                "u", "ins" -> { open("__"); marks[marks.lastIndex] = n to "__" }
                "code", "kbd", "samp", "tt" -> {
                    // Inside <pre> the code tag is pushed with no suffix, so its closing tag
                    // matches but writes nothing.
                    if (!pre) { open("`"); marks[marks.lastIndex] = n to "`" }
                    else marks.add(n to "") // inside <pre>, just swallow
                }
                "pre" -> {
                    breakBefore(2); write("```\n"); pre = true
                    marks.add(n to "")
                }
                "a" -> {
                    // Empty hrefs, in-page "#" targets and javascript: URLs are rejected.
                    val href = t.attrs["href"]?.takeIf { it.isNotBlank() && !it.startsWith("#") && !it.trimStart().startsWith("javascript:", ignoreCase = true) }
                    links.add(href)
                    if (href != null) write("[") // links without a usable href stay plain text
                    marks.add(n to "")
                }
                "br" -> {
                    // A <br> replaces any pending break with a single newline.
                    pendingBreak = 0
                    // Since lineStart is true on empty output, this appends a newline whenever
                    // output is non-empty, so consecutive <br> tags give blank lines.
                    if (!lineStart() || out.isNotEmpty()) out.append('\n')
                }
                "hr" -> breakBefore(2)
                "ol", "ul" -> {
                    // A top-level list starts a new block, a nested one a new line.
                    if (lists.isEmpty()) breakBefore(2) else breakBefore(1)
                    lists.add(intArrayOf(if (n == "ol") 1 else 0, 0))
                    marks.add(n to "")
                }
                "li" -> {
                    // The item marker is written directly, bypassing write, so the pending break
                    // is flushed and the quote prefix added here by hand.
                    breakBefore(1); flushBreak()
                    val l = lists.lastOrNull()
                    val indent = "  ".repeat((lists.size - 1).coerceAtLeast(0))
                    if (lineStart() && quote > 0) out.append("> ".repeat(quote))
                    // The counter is raised before use, so the first item reads "1. ". A
                    // third-level item is indented by four spaces.
                    if (l != null && l[0] == 1) { l[1]++; out.append(indent).append(l[1]).append(". ") }
                    else out.append(indent).append("- ")
                    marks.add(n to "")
                }
                "blockquote" -> { breakBefore(2); quote++; marks.add(n to "") }
                "table" -> {
                    // Markdown tables are flat: a nested table only raises the depth, and its
                    // own <tr>/<td> are ignored, so its text joins the current cell.
                    val depth = if (table == null) { table = TableBuild(); 1 } else tableDepth + 1
                    tableDepth = depth; marks.add(n to "")
                }
                "tr" -> {
                    if (tableDepth <= 1) {
                        // A new <tr> closes an open row, or else the open cell and the row.
                        if (marks.any { it.first == "tr" }) close("tr") else { closeCell(); endRow() }
                        // startTable also opens a table when <tr> appears without any <table>.
                        startTable(); table?.row = ArrayList()
                    }
                    marks.add(n to "")
                }
                "td", "th" -> {
                    if (tableDepth <= 1) {
                        closeCell(); startTable()
                        // colspan is clamped to 1..50 and rowspan to 1..1000; a missing or
                        // non-numeric value counts as 1.
                        startCell(span(t.attrs["colspan"], 50), span(t.attrs["rowspan"], 1000))
                    }
                    marks.add(n to "")
                }
                else -> when {
                    // For example, <h3> writes "### " at the start of a fresh block.
                    n in headingTags -> { breakBefore(2); flushBreak(); write("#".repeat(headingTags[n]!!) + " "); marks.add(n to "") }
                    n in blockTags -> { breakBefore(2); marks.add(n to "") }
                    else -> {
                        // CSS-styled emphasis on <span>/<font style="…">; other tags
                        // degrade to plain text.
                        var styled = false
                        var suffix = ""
                        if (n == "span" || n == "font") {
                            val w = Regex("""font-weight\s*:\s*([A-Za-z0-9_]+)""").find(style)?.groupValues?.get(1)
                            // For example, "font-weight:700;font-style:italic" writes "**" then
                            // "*", and the suffix becomes "***", closing in reverse order.
                            if (w == "bold" || w == "bolder" || (w?.toIntOrNull() ?: 0) >= 600) { write("**"); suffix = "**" + suffix; styled = true }
                            if (Regex("""font-style\s*:\s*italic""").containsMatchIn(style)) { write("*"); suffix = "*" + suffix; styled = true }
                            if (Regex("""text-decoration[^;]*line-through""").containsMatchIn(style)) { write("~~"); suffix = "~~" + suffix; styled = true }
                        }
                        marks.add(n to if (styled) suffix else "")
                    }
                }
            }
        }

        private fun close(n: String) {
            // Everything above the matching entry is closed too, so "<b><i>x</b>" ends the italic
            // as well as the bold.
            val idx = marks.indexOfLast { it.first == n }
            if (idx < 0) return // stray close tag: ignore
            while (marks.size > idx) {
                val (name, suffix) = marks.removeAt(marks.lastIndex)
                if (suffix.isNotEmpty()) {
                    // Trailing spaces are trimmed before the suffix so that "**bold **" does not
                    // occur.
                    while (out.isNotEmpty() && out.last() == ' ') out.setLength(out.length - 1)
                    out.append(suffix)
                }
                when (name) {
                    "pre" -> { pre = false; if (!lineStart()) out.append('\n'); out.append("```"); breakBefore(2) }
                    "a" -> { val href = links.removeLastOrNull(); if (href != null) out.append("](").append(href).append(")") }
                    "ul", "ol" -> { lists.removeLastOrNull(); breakBefore(if (lists.isEmpty()) 2 else 1) }
                    "li" -> breakBefore(1)
                    "blockquote" -> { quote = (quote - 1).coerceAtLeast(0); breakBefore(2) }
                    "td", "th" -> if (tableDepth <= 1) endCell() else out.append(' ')
                    "tr" -> if (tableDepth <= 1) { endCell(); endRow() }
                    "table" -> if (tableDepth > 1) tableDepth-- else endTable()
                    else -> if (name in headingTags || name in blockTags) breakBefore(2)
                }
            }
        }

        private fun span(attr: String?, max: Int) = attr?.trim()?.toIntOrNull()?.coerceIn(1, max) ?: 1

        private fun startTable() { if (table == null) { table = TableBuild(); tableDepth = 1 } }

        private fun closeCell() {
            val cell = marks.lastOrNull { it.first == "td" || it.first == "th" } ?: return
            close(cell.first)
        }

        private fun startCell(colspan: Int, rowspan: Int) {
            val tc = table ?: return
            // The cell's text is written into the output from this offset and cut back out by
            // endCell. The pending break is saved, so block tags inside the cell do not leak
            // newlines, and it is restored afterwards.
            tc.cellFrom = out.length; tc.savedBreak = pendingBreak; pendingBreak = 0
            tc.colspan = colspan; tc.rowspan = rowspan
        }

        private fun endCell() {
            val tc = table ?: return
            if (tc.cellFrom < 0) return
            val text = out.substring(tc.cellFrom.coerceAtMost(out.length)).replace(Regex("\\s+"), " ").trim()
            out.setLength(tc.cellFrom.coerceAtMost(out.length))
            pendingBreak = tc.savedBreak; tc.cellFrom = -1
            val row = tc.row ?: ArrayList<String>().also { tc.row = it }
            // Columns still covered by an earlier rowspan are filled with empty cells first, so
            // col lands on the next free column.
            tc.skipSpanned(row)
            val col = row.size
            // With colspan 2 the row gets the text and then "". With rowspan 3 each covered column
            // is marked 2, so the next two rows skip it.
            repeat(tc.colspan) {
                if (tc.rowspan > 1) tc.spans[col + it] = tc.rowspan - 1
                row.add(if (it == 0) text else "")
            }
        }

        private fun endRow() {
            val tc = table ?: return
            val row = tc.row ?: return // a stray </tr> with no open row is a no-op
            // Pad the row up to the last column still covered by a rowspan.
            val last = tc.spans.filterValues { it > 0 }.keys.maxOrNull() ?: -1
            while (row.size <= last) {
                val active = tc.spans[row.size]
                if (active != null) { if (active > 0) tc.spans[row.size] = active - 1; row.add("") }
                else row.add("")
            }
            // Empty rows are discarded.
            if (row.isNotEmpty()) tc.rows.add(row)
            tc.row = null
        }

        private fun endTable() {
            endCell(); endRow()
            val tc = table ?: return
            val rows = tc.rows; table = null; tableDepth = 0
            if (rows.isEmpty()) return
            // A single-cell table is written as plain text; other tables keep their grid.
            if (rows.size == 1 && rows[0].size == 1) write(rows[0][0])
            else { breakBefore(2); flushBreak(); out.append(TableText.markdown(rows)); breakBefore(2) }
        }

        fun finish(): String {
            // Open elements are closed from the top of the stack down, writing any pending
            // suffixes, link targets and code fences.
            while (marks.isNotEmpty()) close(marks.last().first)
            endTable()
            // Spaces and tabs before newlines are stripped, then leading and trailing newlines and
            // spaces are trimmed.
            return out.toString().replace(Regex("[ \\t]+\\n"), "\n").trim('\n', ' ')
        }
    }

    private class TableBuild {
        val rows = ArrayList<List<String>>()
        var row: ArrayList<String>? = null
        var cellFrom = -1
        var savedBreak = 0
        var colspan = 1
        var rowspan = 1
        // col → rows still covered by a rowspan cell from an earlier row.
        val spans = HashMap<Int, Int>()

        fun skipSpanned(row: ArrayList<String>) {
            // Each covered column's remaining count is decremented as it is skipped, so a rowspan
            // of 3 blanks that column in exactly two later rows.
            while ((spans[row.size] ?: 0) > 0) { spans[row.size] = spans[row.size]!! - 1; row.add("") }
        }
    }
}
