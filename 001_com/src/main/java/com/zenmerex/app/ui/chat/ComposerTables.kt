package com.zenmerex.app.ui.chat

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.core.text.TableText

/**
 * Splits composer text into prose and markdown table parts and maps edits
 * of those parts back onto the full text.
 */
object ComposerTables {
    private val tableLine = Regex("^\\s*\\|.*\\|\\s*$")
    /**
     * Each delimiter cell needs at least three dashes and may have alignment colons. The outer
     * pipes are optional here, so a '|' is required separately.
     */
    private val delimiterLine = Regex("^\\s*\\|?\\s*:?-{3,}:?\\s*(\\|\\s*:?-{3,}:?\\s*)*\\|?\\s*$")

    /** Splits text into alternating text and table sections, keeping every offset. */
    fun split(text: String): List<FieldPart> {
        val lines = text.split('\n')
        val offsets = IntArray(lines.size)
        run {
            var at = 0
            // Each line starts one past the previous line's end, the extra one being its '\n'. For
            // "hi\n| a |" the offsets are 0 and 3.
            lines.indices.forEach { offsets[it] = at; at += lines[it].length + 1 }
        }
        val tables = mutableListOf<Pair<Int, Int>>()
        var fenced = false
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            if (line.trimStart().startsWith("```")) {
                fenced = !fenced
                i++
                continue
            }
            if (fenced || i + 1 >= lines.size) { i++; continue }
            val next = lines[i + 1]
            if (!tableLine.matches(line) || !delimiterLine.matches(next) || '|' !in next) { i++; continue }

            var j = i + 2
            while (j < lines.size && tableLine.matches(lines[j]) && !lines[j].trimStart().startsWith("```")) j++
            tables.add(i to j - 1)
            i = j
        }
        if (tables.isEmpty()) return listOf(FieldPart.Text(0, text.length))

        val parts = mutableListOf<FieldPart>()
        var textFrom = 0
        tables.forEach { (first, last) ->
            val tStart = offsets[first]
            val tEnd = offsets[last] + lines[last].length
            // The text before a table ends short of the newline that leads into it.
            if (first > 0) parts.add(FieldPart.Text(textFrom, tStart - 1))
            parts.add(FieldPart.Table(tStart, tEnd, MdTable.parse(lines.subList(first, last + 1))))
            textFrom = tEnd + 1
        }
        // When the last table ends the text, an empty part with a "\n" lead is still added, so
        // there is a place to type below the table.
        val tail = parts.last().end
        parts.add(
            if (tail < text.length) FieldPart.Text(tail + 1, text.length)
            else FieldPart.Text(text.length, text.length, lead = "\n"),
        )
        return parts
    }

    /**
     * A selection outside the part becomes a cursor at the part's end, and a composition outside
     * it is dropped.
     */
    fun sub(full: TextFieldValue, part: FieldPart.Text): TextFieldValue {
        val text = full.text.substring(part.start, part.end)
        return TextFieldValue(
            text = text,
            selection = if (full.selection.inside(part)) TextRange(full.selection.start - part.start, full.selection.end - part.start) else TextRange(text.length),
            composition = full.composition?.takeIf { it.inside(part) }?.let { TextRange(it.start - part.start, it.end - part.start) },
        )
    }

    /** Writes an edited field back into the full text. */
    fun withText(full: TextFieldValue, part: FieldPart.Text, value: TextFieldValue): TextFieldValue {
        // The lead is written only once text is typed, so an empty trailing part never adds a
        // newline by itself.
        val lead = if (part.start == part.end && value.text.isNotEmpty()) part.lead else ""
        val shift = part.start + lead.length
        return TextFieldValue(
            text = full.text.substring(0, part.start) + lead + value.text + full.text.substring(part.end),
            selection = TextRange(value.selection.start + shift, value.selection.end + shift),
            composition = value.composition?.let { TextRange(it.start + shift, it.end + shift) },
        )
    }

    fun withTable(full: TextFieldValue, part: FieldPart.Table, table: MdTable): TextFieldValue {
        val md = table.toMarkdown()
        val text = full.text.substring(0, part.start) + md + full.text.substring(part.end)
        // The cursor goes past the newline after the table, or to the end when the table ends the
        // text.
        return TextFieldValue(text, TextRange((part.start + md.length + 1).coerceAtMost(text.length)))
    }

    /** The span one edit inserted, as offsets into the edited text. */
    fun inserted(before: TextFieldValue, after: TextFieldValue): IntRange? {
        if (before.text == after.text) return null
        // For example, before "abcd" with the cursor at 2 and after "abXYcd": fromEnd is 2, end is
        // 4, and the span is 2 until 4. A pure deletion gives an empty range.
        val start = before.selection.min
        val fromEnd = before.text.length - before.selection.max
        val end = after.text.length - fromEnd
        if (end < start) return null
        // The text before and after the edited selection must be unchanged.

        if (!after.text.regionMatches(0, before.text, 0, start)) return null
        if (!after.text.regionMatches(end, before.text, before.selection.max, fromEnd)) return null
        return start until end
    }

    /** Cells of tab-separated text or of text that is a single markdown table, or null. */
    fun grid(text: String): List<List<String>>? {
        TableText.tsv(text)?.let { return it }

        val trimmed = text.trim('\n', '\r')
        val parts = split(trimmed)

        // singleOrNull gives null both when there is no table and when there is more than one.
        val table = parts.singleOrNull { it is FieldPart.Table } as FieldPart.Table? ?: return null

        if (parts.any { it is FieldPart.Text && trimmed.substring(it.start, it.end).isNotBlank() }) return null
        val cells = buildList {
            add(table.table.header)
            addAll(table.table.rows)
        }
        // A lone cell, a one-column header with no rows, is not taken as a table.
        return cells.takeIf { it.size * table.table.columns > 1 }
    }

    /** Cells of the text one edit inserted, or null if it is not a table. */
    fun pastedGrid(before: TextFieldValue, after: TextFieldValue): List<List<String>>? {
        val span = inserted(before, after) ?: return null
        return grid(after.text.substring(span.first, span.last + 1))
    }

    /**
     * Writes a pasted table as markdown, kept apart from table rows around it,
     * or returns null if the paste holds no table.
     */
    fun pastedTable(before: TextFieldValue, after: TextFieldValue): TextFieldValue? {
        val span = inserted(before, after) ?: return null
        // Fewer than three inserted characters are never taken as a table.

        if (span.count() < 3) return null
        val text = after.text
        var from = span.first
        var to = span.last + 1
        // Leading newlines of the paste stay in head, while trailing ones fall between to and the
        // tail and are dropped from the result.
        while (from < to && (text[from] == '\n' || text[from] == '\r')) from++
        while (to > from && (text[to - 1] == '\n' || text[to - 1] == '\r')) to--
        val head = text.substring(0, from)
        // Inside an open code fence the paste stays as it came.
        if (head.split('\n').count { it.trimStart().startsWith("```") } % 2 == 1) return null
        val pasted = text.substring(from, to)

        // Tab-separated text of at most two columns counts only when some first
        // cell holds text; otherwise the paste must already contain a markdown table.

        val md = TableText.tsv(pasted)
            ?.takeIf { grid -> grid[0].size > 2 || grid.any { row -> row[0].isNotBlank() } }
            ?.let { grid -> TableText.markdown(grid) }
            ?: pasted.takeIf { split(it).any { part -> part is FieldPart.Table } }
        if (md == null) return null
        val tail = text.substring(span.last + 1)
        val lastIsTable = tableLine.matches(md.substringAfterLast('\n'))

        // A table starting or ending mid-line gets a line of its own, and one
        // that meets table rows is set apart from them by a blank line.
        val lead = if (head.isNotEmpty() && tableLine.matches(md.substringBefore('\n'))) {
            // For head "x" the lead is "\n". For head "| a |\n" it is also "\n", which leaves a
            // blank line between the two tables' rows.
            val partial = !head.endsWith('\n')
            (if (partial) "\n" else "") +
                (if (tableLine.matches((if (partial) head else head.dropLast(1)).substringAfterLast('\n'))) "\n" else "")
        } else ""
        val trail = if (tail.isNotEmpty() && lastIsTable) {
            val partial = !tail.startsWith('\n')
            (if (partial) "\n" else "") +
                (if (tableLine.matches((if (partial) tail else tail.drop(1)).substringBefore('\n'))) "\n" else "")
        } else ""
        val out = head + lead + md + trail + tail
        val end = head.length + lead.length + md.length
        // After a table the cursor goes to the following line, if there is one.

        return TextFieldValue(out, TextRange(if (lastIsTable && end < out.length) end + 1 else end))
    }

    fun withoutTable(full: TextFieldValue, part: FieldPart.Table): TextFieldValue {
        // The newline before the table goes with it. A table at the very start takes the newline
        // after it instead, so no empty line is left behind.
        val start = if (part.start > 0) part.start - 1 else part.start
        val end = if (part.start == 0 && part.end < full.text.length) part.end + 1 else part.end
        val text = full.text.substring(0, start) + full.text.substring(end)
        return TextFieldValue(text, TextRange(start.coerceAtMost(text.length)))
    }

    /**
     * Both ends are inclusive, so a cursor right at a part's end still belongs to that part.
     */
    private fun TextRange.inside(part: FieldPart.Text) = min >= part.start && max <= part.end
}
