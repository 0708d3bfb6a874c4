package com.zenmerex.app.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.em
import com.zenmerex.app.ui.theme.monoFamily

/** Editing helpers for markdown text: inline wrappers (**bold** *italic*
 *  ~~strike~~ `code`), line prefixes (headings, lists, tasks),
 *  auto-continued list items, tables and in-place styling. */
object MarkdownInput {
    // The list pattern excludes "- [ ] " / "- [x] " so a task item isn't
    // mistaken for a plain one.
    private val listItem = Regex("""^[-*+] (?!\[[ xX]] )""")
    private val taskItem = Regex("""^[-*+] \[[ xX]] """)
    const val BULLET_PREFIX = "- "
    const val TASK_PREFIX = "- [ ] "

    // A markdown table block: ≥2 adjacent pipe-delimited lines, with the
    // ---|--- delimiter row tolerant of spaces around the dashes.
    private val tableLine = Regex("""^\s*\|.*\|\s*$""")
    private val delimiterLine = Regex("""^\s*\|?\s*:?-{3,}:?\s*(\|\s*:?-{3,}:?\s*)*\|?\s*$""")

    /**
     * \1 makes the closer match the opener, and the content must start and end with a non-space.
     */
    private val bold = Regex("""(\*\*|__)(?=\S)(.+?)(?<=\S)\1""")
    /**
     * A single '*' or '_' next to a word char or another marker isn't italic, so "**bold**" and
     * snake_case stay plain.
     */
    private val italic = Regex("""(?<![A-Za-z0-9_*])([*_])(?![*_\s])(.+?)(?<![*_\s])\1(?![A-Za-z0-9_*])""")
    private val strike = Regex("""~~(?=\S)(.+?)(?<=\S)~~""")
    private val code = Regex("""`([^`\n]+)`""")
    private val heading = Regex("""(?m)^(#{1,6}) .*$""")
    private val quote = Regex("""(?m)^> .*$""")
    private val tableRow = Regex("""(?m)^\|.*\|\s*$""")
    // Plain bullet markers only — task item boxes are styled separately.
    private val bulletMark = Regex("""(?m)^[ \t]*([-*+]) (?!\[[ xX]] )""")
    private val taskLine = Regex("""(?m)^([ \t]*)([-*+] \[([ xX])] ?)(.*)$""")
    /**
     * The lookbehind skips image syntax "![..](..)".
     */
    private val link = Regex("""(?<!!)\[([^\]\n]+)]\(([^)\n]*)\)""")
    // A task item's "- [ ] " / "- [x] " mark, with the box state in group 2.
    private val boxMark = Regex("""(?m)^[ \t]*([-*+] \[([ xX])] ?)""")

    /** Wrap the selection in format.marker; when the markers sit just
     *  outside the selection or are selected along with the text, they
     *  are removed instead. Empty selections get the markers with the
     *  caret inside. */
    fun toggle(value: TextFieldValue, format: MdFormat): TextFieldValue {
        val m = format.marker
        val text = value.text
        val start = value.selection.min
        val end = value.selection.max
        val inner = text.substring(start, end)

        // Markers sit just outside the selection / around the caret.
        if (start >= m.length && end + m.length <= text.length &&
            text.substring(start - m.length, start) == m &&
            text.substring(end, end + m.length) == m
        ) {
            val out = text.substring(0, start - m.length) + inner +
                text.substring(end + m.length)
            return TextFieldValue(out, TextRange(start - m.length, end - m.length))
        }
        // Markers selected along with the text.
        if (inner.length >= 2 * m.length && inner.startsWith(m) && inner.endsWith(m)) {
            val stripped = inner.substring(m.length, inner.length - m.length)
            val out = text.substring(0, start) + stripped + text.substring(end)
            return TextFieldValue(out, TextRange(start, start + stripped.length))
        }
        // Wrap the trimmed core; surrounding whitespace stays outside.
        val lead = inner.length - inner.trimStart().length
        val trail = inner.length - inner.trimEnd().length
        val core = inner.trim()
        // An empty or whitespace-only selection is replaced by an empty pair with the caret
        // between the markers.
        if (core.isEmpty()) {
            val out = text.substring(0, start) + m + m + text.substring(end)
            return TextFieldValue(out, TextRange(start + m.length))
        }
        // Example with "**": selecting " word " gives " **word** ", and only "word" is selected.
        val wrapped = inner.substring(0, lead) + m + core + m + inner.substring(inner.length - trail)
        val out = text.substring(0, start) + wrapped + text.substring(end)
        return TextFieldValue(out, TextRange(start + lead + m.length, start + lead + m.length + core.length))
    }

    /** Toggle a prefix (heading/list) on every line the selection touches. */
    fun toggleLinePrefix(value: TextFieldValue, prefix: String): TextFieldValue {
        val text = value.text
        // With the selection at 0, lastIndexOf is called with -1 and returns -1, so lineStart is
        // 0.
        val lineStart = text.lastIndexOf('\n', value.selection.min - 1) + 1
        val lineEnd = text.indexOf('\n', value.selection.max).let { if (it < 0) text.length else it }
        val lines = text.substring(lineStart, lineEnd).split('\n')
        val existing = when (prefix) {
            "- " -> listItem
            "- [ ] " -> taskItem
            else -> if (prefix.startsWith("#")) Regex("""^#{1,6} """)
            else Regex("^" + Regex.escape(prefix))
        }
        // What a line must shed before it can take this prefix: switching
        // between "- " and "- [ ] " converts the list in place instead of
        // stacking one prefix in front of the other.
        val alt = when (prefix) {
            "- " -> taskItem
            "- [ ] " -> listItem
            else -> null
        }
        val nonEmpty = lines.filter { it.isNotBlank() }
        // The prefix is removed only when every non-blank touched line already has it. Otherwise
        // every line gets it, so a mixed selection is normalized rather than flipped line by line.
        val removing = nonEmpty.isNotEmpty() && nonEmpty.all { existing.containsMatchIn(it) }
        val mapped = lines.joinToString("\n") { line ->
            when {
                removing -> existing.replaceFirst(line, "")
                // Blank lines inside a multi-line selection stay bare. A single blank line still
                // takes the prefix, so an empty line can start a list.
                line.isBlank() && lines.size > 1 -> line
                else -> prefix + existing.replaceFirst(alt?.replaceFirst(line, "") ?: line, "")
            }
        }
        val out = text.substring(0, lineStart) + mapped + text.substring(lineEnd)
        val delta = mapped.length - (lineEnd - lineStart)
        return if (value.selection.collapsed) {
            // A collapsed caret moves by the length change and is clamped to the rewritten block,
            // so it can't drift onto a neighbouring line.
            TextFieldValue(out, TextRange((value.selection.start + delta).coerceIn(lineStart, lineStart + mapped.length)))
        } else {
            // A range selection is widened to cover the whole rewritten lines.
            TextFieldValue(out, TextRange(lineStart, lineEnd + delta))
        }
    }

    /** The touched lines cycle plain → h2 ("## ") → h3 ("### ") → plain;
     *  any other heading level is cleared to plain. */
    fun cycleHeading(value: TextFieldValue): TextFieldValue {
        val text = value.text
        val lineStart = text.lastIndexOf('\n', value.selection.min - 1) + 1
        // The level is read from the first touched line only.
        val level = Regex("""^(#{1,6}) """).find(text.substring(lineStart))
            ?.groupValues?.get(1)?.length ?: 0
        val target = when (level) {
            0 -> "## "
            2 -> "### "
            else -> ""
        }
        // With a '#' prefix, toggleLinePrefix strips headings from the touched lines. When the
        // first line has no heading, its result would add "# ", so it is dropped and the original
        // value is kept.
        // When some touched lines are not headings, the first call adds "# " to every line, so a
        // second call strips it again and leaves all touched lines plain.
        val touchedEnd = text.indexOf('\n', value.selection.max).let { if (it < 0) text.length else it }
        val allHeadings = text.substring(lineStart, touchedEnd).split('\n').filter { it.isNotBlank() }
            .all { Regex("""^#{1,6} """).containsMatchIn(it) }
        val cleared = toggleLinePrefix(value, "# ").let {
            if (level == 0) value else if (allHeadings) it else toggleLinePrefix(it, "# ")
        }
        if (target.isEmpty()) return cleared
        val lineEnd = cleared.text.indexOf('\n', cleared.selection.max).let {
            if (it < 0) cleared.text.length else it
        }
        // lineStart stays valid in cleared because the clearing edit only changes text from
        // lineStart on.
        val lines = cleared.text.substring(lineStart, lineEnd).split('\n')
        val mapped = lines.joinToString("\n") { line ->
            if (line.isBlank() && lines.size > 1) line
            else target + taskItem.replaceFirst(listItem.replaceFirst(line, ""), "")
        }
        val out = cleared.text.substring(0, lineStart) + mapped + cleared.text.substring(lineEnd)
        val delta = mapped.length - (lineEnd - lineStart)
        return if (cleared.selection.collapsed) {
            TextFieldValue(out, TextRange((cleared.selection.start + delta).coerceIn(lineStart, lineStart + mapped.length)))
        } else {
            TextFieldValue(out, TextRange(lineStart, lineEnd + delta))
        }
    }

    /** Toggle an inline wrapper; with a collapsed selection the whole
     *  word under the cursor is wrapped (or unwrapped). */
    fun toggleWord(value: TextFieldValue, format: MdFormat): TextFieldValue {
        if (!value.selection.collapsed) return toggle(value, format)
        val m = format.marker
        val text = value.text
        val c = value.selection.start

        // Caret inside an existing ~~…~~/**…**/*…* run (within its line):
        // remove the markers instead of nesting another pair around them.
        runAround(text, c, m)?.let { run ->
            val inner = text.substring(run.first + m.length, run.last + 1 - m.length)
            val out = text.substring(0, run.first) + inner + text.substring(run.last + 1)
            // The caret moves left by the removed opening marker and is clamped to the unwrapped
            // text.
            return TextFieldValue(out, TextRange((c - m.length).coerceIn(run.first, run.first + inner.length)))
        }

        var s = c
        var e = c
        // A word is the run of letters and digits on both sides of the caret. Punctuation, spaces
        // and '_' end it.
        while (s > 0 && text[s - 1].isLetterOrDigit()) s--
        while (e < text.length && text[e].isLetterOrDigit()) e++
        if (s == e) return toggle(value, format)  // no word — insert an empty pair
        val out = text.substring(0, s) + m + text.substring(s, e) + m + text.substring(e)
        // The caret keeps its place in the word and shifts right by the opening marker.
        return TextFieldValue(out, TextRange(c + m.length))
    }

    /** The marks that apply at the caret: the line's heading, task or
     *  bullet prefix, and a surrounding `**…**` run. */
    fun marksAt(value: TextFieldValue): Set<Mark> {
        val text = value.text
        val at = value.selection.start.coerceIn(0, text.length)
        val lineStart = text.lastIndexOf('\n', at - 1) + 1
        val lineEnd = text.indexOf('\n', at).let { if (it < 0) text.length else it }
        val line = text.substring(lineStart, lineEnd)
        return buildSet {
            if (Regex("""^#{1,6} """).containsMatchIn(line)) add(Mark.Heading)
            if (taskItem.containsMatchIn(line)) add(Mark.Task)
            else if (listItem.containsMatchIn(line)) add(Mark.Bullet)
            if (runAround(text, at, "**") != null) add(Mark.Bold)
        }
    }

    enum class Mark { Heading, Bold, Bullet, Task }

    /** When the edit is a single newline just typed after a list item,
     *  returns a value with continuation syntax added: the same marker
     *  for plain items, an unchecked box for task items (a fresh one per
     *  Enter — the previous item keeps its own state). On a blank item
     *  the prefix is stripped and the list ends. Returns null for
     *  anything else. */
    fun continueList(before: TextFieldValue, after: TextFieldValue): TextFieldValue? {
        val t = after.text
        val c = after.selection.start
        // Only a single added char with a collapsed caret, where the char before the caret is
        // '\n', can be an Enter.
        if (!after.selection.collapsed || t.length != before.text.length + 1 ||
            c == 0 || t[c - 1] != '\n') return null
        // The edit must be a pure insertion at the caret: only the
        // typed newline may be missing from the old text, nothing else.
        if (t.substring(0, c - 1) + t.substring(c) != before.text) return null
        // The item the Enter was pressed inside — the line before the
        // fresh empty one.
        val itemStart = t.lastIndexOf('\n', c - 2) + 1
        val item = t.substring(itemStart, c - 1)
        val match = taskItem.find(item) ?: listItem.find(item) ?: return null
        // Example: Enter after "- " turns "- \n" into an empty line with the caret at its start.
        if (item.substring(match.range.last + 1).isBlank()) {
            // Delete the empty item line with its prefix, end the list.
            return TextFieldValue(t.substring(0, itemStart) + t.substring(c), TextRange(itemStart))
        }
        // A task list stays a task list; plain items repeat their own marker.
        val continuation = if (taskItem.find(item) != null) TASK_PREFIX else match.value
        return TextFieldValue(
            t.substring(0, c) + continuation + t.substring(c),
            TextRange(c + continuation.length),
        )
    }

    /** The [m]…[m] run containing [at] on its own line, as first-marker
     *  start index .. closing-marker end index, or null. */
    private fun runAround(text: String, at: Int, m: String): IntRange? {
        val ls = text.lastIndexOf('\n', at - 1) + 1
        val le = text.indexOf('\n', at).let { if (it < 0) text.length else it }
        // Markers on the line pair up left to right: the 1st with the 2nd, the 3rd with the 4th,
        // and so on.
        var i = text.indexOf(m, ls)
        while (i in ls until le) {
            val j = text.indexOf(m, i + m.length)
            // A marker with no partner before the line end ends the search.
            if (j < 0 || j >= le) return null
            // The caret counts as inside when it sits anywhere from the end of the opening marker
            // to the start of the closing one, both ends included.
            if (i + m.length <= at && at <= j) return i..(j + m.length - 1)
            i = text.indexOf(m, j + m.length)
        }
        return null
    }

    fun insert(value: TextFieldValue, insert: String): TextFieldValue {
        val start = value.selection.min
        val out = value.text.substring(0, start) + insert + value.text.substring(value.selection.max)
        return TextFieldValue(out, TextRange(start + insert.length))
    }

    /** Insert a markdown table at the cursor on its own lines, with one
     *  header row and a blank body row, selecting header cell 1 so
     *  typing replaces it. */
    fun insertTable(value: TextFieldValue): TextFieldValue {
        val text = value.text
        val at = value.selection.max
        // Newlines are added only where needed so the table sits on its own lines.
        val lead = if (at != 0 && text[at - 1] != '\n') "\n" else ""
        val table = "| Столбец 1 | Столбец 2 |\n| --- | --- |\n|  |  |\n"
        val after = if (at < text.length && text[at] != '\n') "\n" else ""
        val out = text.substring(0, at) + lead + table + after + text.substring(at)
        // The +2 skips "| " to reach the first header cell.
        val caret = at + lead.length + 2
        return TextFieldValue(out, TextRange(caret, caret + "Столбец 1".length))
    }

    /** Result of aligning tables: the padded text plus a mapping from caret
     *  offsets in the raw text to the padded one. */
    class Aligned(val text: String, val mapping: OffsetMapping)

    /** Column-align every markdown table in [text] by padding cells (spaces,
     *  or dashes in delimiter rows), returned with a raw↔padded caret
     *  mapping. Fenced code blocks are left alone; padding is computed from
     *  raw cell lengths. */
    fun alignTables(text: String): Aligned {
        val lines = text.split('\n')
        val starts = IntArray(lines.size)
        var pos = 0
        for (i in lines.indices) {
            starts[i] = pos
            // The +1 counts the '\n' that split removed, so starts[i] is line i's offset in the
            // original text.
            pos += lines[i].length + 1
        }
        // Each fill is (offset in the ORIGINAL text, padding to insert).
        val fills = mutableListOf<Pair<Int, String>>()
        var fenced = false
        var i = 0
        while (i < lines.size) {
            // The fence line flips the state before the table test. A ``` line never matches
            // tableLine, so the closing fence is never taken as a row.
            if (lines[i].trimStart().startsWith("```")) fenced = !fenced
            if (!fenced && tableLine.matches(lines[i])) {
                var j = i
                while (j < lines.size && tableLine.matches(lines[j])) j++
                if (j - i >= 2) { // at least two rows
                    // '|' positions per raw line, honoring "\|" escapes.
                    val raw = (i until j).map { r ->
                        lines[r].indices.filter { k ->
                            lines[r][k] == '|' && (k == 0 || lines[r][k - 1] != '\\')
                        }
                    }
                    // The column count comes from the row with the most pipes. A shorter row only
                    // has its existing cells padded.
                    val cols = raw.maxOf { it.size - 1 }
                    // A cell's width is the gap between consecutive unescaped pipes. "| a | bb |"
                    // has pipes at 0, 4 and 9, giving widths 3 and 4. A row that lacks a column
                    // contributes 0 to it.
                    val widths = IntArray(cols) { c -> raw.maxOf { p -> if (c + 1 < p.size) p[c + 1] - p[c] - 1 else 0 } }
                    for ((r, p) in raw.withIndex()) {
                        val row = i + r
                        val delim = delimiterLine.matches(lines[row])
                        for (c in 0 until p.size - 1) {
                            val diff = widths[c] - (p[c + 1] - p[c] - 1)
                            if (diff <= 0) continue
                            // Delimiter cells grow by dashes after their last
                            // '-', so a trailing ':' alignment marker stays at
                            // the cell's end; other cells pad before the pipe.
                            val colon = delim && lines[row].substring(p[c] + 1, p[c + 1]).contains('-')
                            // Dashes go right after the cell's last '-', so ":---:" grows to
                            // ":-----:" rather than ":---:--".
                            val insert = if (colon) p[c] + 1 + lines[row].substring(p[c] + 1, p[c + 1]).lastIndexOf('-') + 1
                                else p[c + 1]
                            fills.add(starts[row] + insert to (if (delim) "-" else " ").repeat(diff))
                        }
                    }
                }
                i = j
            } else {
                i++
            }
        }
        if (fills.isEmpty()) return Aligned(text, OffsetMapping.Identity)

        /**
         * The mapping loops break at the first fill past the offset, so the list must be in
         * ascending offset order.
         */
        fills.sortBy { it.first }
        val out = StringBuilder(text.length + fills.sumOf { it.second.length })
        var prev = 0
        for ((offset, pad) in fills) {
            out.append(text, prev, offset).append(pad)
            prev = offset
        }
        out.append(text, prev, text.length)

        val fillAt = fills.map { it.first }.toIntArray()
        val fillLen = fills.map { it.second.length }.toIntArray()
        // Raw offset r maps to r + (total width inserted strictly before r);
        // a fill exactly at r doesn't count, so the caret stays before it.
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                var acc = 0
                for (k in fillAt.indices) {
                    // Fills are in ascending order, so the loop stops at the first fill at or
                    // after the offset. A fill exactly at the offset isn't counted.
                    if (fillAt[k] >= offset) break
                    acc += fillLen[k]
                }
                return offset + acc
            }

            override fun transformedToOriginal(offset: Int): Int {
                var acc = 0
                for (k in fillAt.indices) {
                    val start = fillAt[k] + acc
                    // Example: one 3-char fill at raw 10. Display 9 maps to 9, display 10..13 map
                    // to 10, and display 14 maps to 11.
                    if (offset <= start) return offset - acc
                    if (offset <= start + fillLen[k]) return fillAt[k] // inside padding → map to fill
                    acc += fillLen[k]
                }
                return (offset - acc).coerceAtMost(text.length)
            }
        }
        return Aligned(out.toString(), mapping)
    }

    /** Prepare text for display: tables are repaired by [fixTables], and a
     *  blank line is added after a quote line when the next line is
     *  non-blank text outside the quote. Fenced code blocks stay intact. */
    fun forDisplay(text: String): String {
        val lines = fixTables(text).split('\n')
        val out = ArrayList<String>(lines.size + 4)
        var fenced = false
        for ((i, line) in lines.withIndex()) {
            if (line.trimStart().startsWith("```")) fenced = !fenced
            out.add(line)
            val next = lines.getOrNull(i + 1)
            // In CommonMark, a non-blank line right after a quote continues it lazily. The blank
            // line keeps the next text out of the quote.
            if (!fenced && line.trimStart().startsWith(">") &&
                next != null && next.isNotBlank() && !next.trimStart().startsWith(">")
            ) out.add("")
        }
        return out.joinToString("\n")
    }

    /** Repair tables: insert a blank line between prose and a table that
     *  starts immediately under it, and add the ---|--- delimiter row when
     *  it is missing. Fenced code blocks are left alone. */
    fun fixTables(text: String): String {
        val lines = text.split('\n')
        val out = ArrayList<String>(lines.size + 4)
        var fenced = false
        for ((i, line) in lines.withIndex()) {
            if (line.trimStart().startsWith("```")) fenced = !fenced
            val prev = lines.getOrNull(i - 1)
            val topOfTable = !fenced && tableLine.matches(line) &&
                (prev == null || !tableLine.matches(prev))
            val next = lines.getOrNull(i + 1)
            // A lone pipe line with no table line below it isn't treated as a table.
            val tableStart = topOfTable && next != null && tableLine.matches(next)
            // A blank line is inserted only when the line above is non-blank.
            if (tableStart && prev != null && prev.isNotBlank()) out.add("")
            out.add(line)
            if (tableStart && !delimiterLine.matches(next!!)) {
                val cols = line.trim().removePrefix("|").removeSuffix("|").split('|').size
                out.add((1..cols).joinToString(" | ", "| ", " |") { "---" })
            }
        }
        return out.joinToString("\n")
    }

    /** Style raw markdown in place: markers in [marker] color, headings,
     *  quotes, tables and inline emphasis styled. With [note] set, bullets,
     *  done tasks and links are styled too. */
    fun annotate(
        text: String,
        marker: Color,
        accent: Color,
        note: Color? = null,
    ): AnnotatedString {
        val b = AnnotatedString.Builder(text)
        val dimStyle = SpanStyle(color = marker)
        // Headings: larger weight, the '#' keeps its theme dim.
        for (r in heading.findAll(text)) {
            val level = r.groupValues[1].length
            // With a note color: explicit per-level sizes (24/22/19/17 over
            // a 16 base). Otherwise a `1.35 − 0.1·(level−1)` step scale.
            val scale = if (note != null) {
                (intArrayOf(24, 22, 19, 17).getOrElse(level - 1) { 17 }) / 16f
            } else {
                (1.35f - 0.1f * (level - 1)).coerceAtLeast(1.0f)
            }
            b.addStyle(
                SpanStyle(fontSize = scale.em, fontWeight = FontWeight.Bold),
                r.range.first, r.range.last + 1,
            )
            // level + 1 covers the run of '#' and the space after it.
            b.addStyle(dimStyle, r.range.first, r.range.first + level + 1)
        }
        // Quotes: note color with a note color set, italic accent otherwise;
        // the "> " mark dims.
        for (r in quote.findAll(text)) {
            val style = if (note != null) {
                SpanStyle(color = note)
            } else {
                SpanStyle(color = accent, fontStyle = FontStyle.Italic)
            }
            // The +2 skips "> " so only the quoted text takes the quote style.
            b.addStyle(style, r.range.first + 2, r.range.last + 1)
            b.addStyle(dimStyle, r.range.first, r.range.first + 2)
        }
        if (note != null) {
            // Bullet markers render dimmed; the text after them keeps the
            // note color.
            for (r in bulletMark.findAll(text)) {
                val m = r.groups[1] ?: continue
                b.addStyle(dimStyle, m.range.first, m.range.last + 1)
            }
            // Task items: the "- [ ] " marking stays raw; done items'
            // text strikes.
            for (r in taskLine.findAll(text)) {
                // Group 3 is the box char, so only "x" or "X" marks a done item.
                if (r.groupValues[3].isNotBlank()) {
                    val t = r.groups[4]
                    if (t != null && !t.range.isEmpty()) b.addStyle(
                        SpanStyle(
                            color = note,
                            textDecoration = TextDecoration.LineThrough,
                        ),
                        t.range.first, t.range.last + 1,
                    )
                }
            }
            // Links: brackets + target url dim, the words carry the
            // accent; the raw markup survives the round trip.
            for (r in link.findAll(text)) {
                val words = r.groups[1]!!.range
                b.addStyle(dimStyle, r.range.first, words.first)
                b.addStyle(SpanStyle(color = accent), words.first, words.last + 1)
                b.addStyle(dimStyle, words.last + 1, r.range.last + 1)
            }
        }
        // Tables: rows in the mono source font, header row bold, delimiter
        // rows dim; pipe alignment comes from alignTables() padding the source.
        val tableLines = tableRow.findAll(text).toList()
        for ((i, r) in tableLines.withIndex()) {
            b.addStyle(
                SpanStyle(fontFamily = monoFamily, fontFeatureSettings = "liga 0, calt 0"),
                r.range.first, r.range.last + 1,
            )
            // Header = a non-delimiter row IMMEDIATELY followed by a
            // delimiter line (consecutive rows only).
            val line = r.value
            val delim = delimiterLine.matches(line)
            // The next row counts only if it starts right after this row's '\n', that is, on the
            // very next line.
            val next = tableLines.getOrNull(i + 1)?.takeIf { it.range.first == r.range.last + 2 }
            if (delim) {
                b.addStyle(dimStyle, r.range.first, r.range.last + 1)
            } else if (next != null && delimiterLine.matches(next.value)) {
                b.addStyle(SpanStyle(fontWeight = FontWeight.Bold), r.range.first, r.range.last + 1)
            }
            // Pipes dim, header and delimiter rows included.
            for ((k, ch) in line.withIndex()) {
                if (ch == '|') b.addStyle(dimStyle, r.range.first + k, r.range.first + k + 1)
            }
        }
        for (r in bold.findAll(text)) {
            b.addStyle(SpanStyle(fontWeight = FontWeight.Bold), r.range.first, r.range.last + 1)
            markers(b, dimStyle, r, 2, 2)
        }
        for (r in italic.findAll(text)) {
            b.addStyle(SpanStyle(fontStyle = FontStyle.Italic), r.range.first, r.range.last + 1)
            markers(b, dimStyle, r, 1, 1)
        }
        for (r in strike.findAll(text)) {
            b.addStyle(
                SpanStyle(textDecoration = TextDecoration.LineThrough),
                r.range.first + 2, r.range.last - 1,
            )
            markers(b, dimStyle, r, 2, 2)
        }
        for (r in code.findAll(text)) {
            b.addStyle(
                SpanStyle(
                    fontFamily = monoFamily,
                    fontFeatureSettings = "liga 0, calt 0",
                    background = marker.copy(alpha = 0.15f),
                ),
                r.range.first, r.range.last + 1,
            )
            markers(b, dimStyle, r, 1, 1)
        }
        return b.toAnnotatedString()
    }

    /** Note render: each task line's "- [ ] " / "- [x] " mark is shown as a
     *  bold checkbox glyph plus a space (☑ in [ticked], ☐ in [empty]).
     *  Returns the display annotation plus its offset mapping to the raw
     *  string; the swap is render-only. */
    fun boxes(styled: AnnotatedString, ticked: Color, empty: Color): Pair<AnnotatedString, OffsetMapping> {
        val marks = boxMark.findAll(styled.text).mapNotNull { r ->
            r.groups[1]?.let { it.range to !r.groupValues[2].isBlank() }
        }.toList()
        if (marks.isEmpty()) return styled to OffsetMapping.Identity
        val b = AnnotatedString.Builder()
        var cursor = 0
        for ((range, checked) in marks) {
            b.append(styled.subSequence(cursor, range.first))
            b.pushStyle(SpanStyle(
                color = if (checked) ticked else empty,
                fontWeight = FontWeight.Bold,
            ))
            b.append(if (checked) "☑ " else "☐ ") // the space keeps the mark clear of the text
            b.pop()
            cursor = range.last + 1
        }
        b.append(styled.subSequence(cursor, styled.length))

        val from = marks.map { it.first.first }.toIntArray()
        val to = marks.map { it.first.last + 1 }.toIntArray()
        val rawLength = styled.length
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                var shift = 0
                for (k in from.indices) {
                    if (offset <= from[k]) break
                    // A raw offset inside a mark lands just past the two-char glyph. Example: "-
                    // [x] buy" has its mark at 0..6, so raw 3 maps to 2 and raw 8 maps to 8 − (6 −
                    // 2) = 4.
                    if (offset < to[k]) return from[k] - shift + 2
                    // Each earlier mark shortens the display by its length minus the two glyph
                    // chars: 4 for "- [ ] ", or 3 when the trailing space is absent.
                    shift += (to[k] - from[k]) - 2
                }
                return offset - shift
            }
            override fun transformedToOriginal(offset: Int): Int {
                var shift = 0
                for (k in from.indices) {
                    val folded = from[k] - shift
                    if (offset <= folded) return offset + shift
                    // A display offset on the glyph or just past it maps to the end of the raw
                    // mark, so a raw caret never lands inside "- [ ] ".
                    if (offset <= folded + 2) return to[k]
                    shift += (to[k] - from[k]) - 2
                }
                return (offset + shift).coerceAtMost(rawLength)
            }
        }
        return b.toAnnotatedString() to mapping
    }

    private fun markers(
        b: AnnotatedString.Builder, s: SpanStyle, r: MatchResult, left: Int, right: Int,
    ) {
        b.addStyle(s, r.range.first, r.range.first + left)
        b.addStyle(s, r.range.last + 1 - right, r.range.last + 1)
    }
}
