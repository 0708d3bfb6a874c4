/*
 * Editing helpers and renderers for a Markdown message field, built on the precompiled patterns
 * below. The editing functions (toggle, toggleLinePrefix, insert, insertTable) each take a
 * TextFieldValue and return a new one with its selection recomputed, so the caller replaces the
 * field state with the result. alignTables returns padded text together with an OffsetMapping that
 * converts caret positions between the original and padded text. fixTables and forDisplay rewrite
 * a copy of the text for preview. annotate only adds spans, so its output has the input's length.
 * The table functions share tableLine and delimiterLine and skip lines between ``` fence lines.
 */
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

/**
 * Markdown для поля ввода: переключение форматирования, выравнивание таблиц,
 * подготовка текста к показу и подсветка разметки без изменения текста.
 */
object MarkdownInput {
    /**
     * Table row for alignTables and fixTables: after trimming, the line starts and ends with a
     * pipe, so it needs at least two pipes and a lone "|" is not a row.
     */
    private val tableLine = Regex("""^\s*\|.*\|\s*$""")
    /**
     * Delimiter row: each cell is at least three dashes, optionally wrapped in colons, and the
     * outer pipes are optional, so "| --- | :---: |" matches but "| -- |" does not.
     */
    private val delimiterLine =
        Regex("""^\s*\|?\s*:?-{3,}:?\s*(\|\s*:?-{3,}:?\s*)*\|?\s*$""")
    /**
     * The backreference closes the span with the same marker that opened it, and the lookarounds
     * require non-space text just inside, so "** a**" is not bold.
     */
    private val bold = Regex("""(\*\*|__)(?=\S)(.+?)(?<=\S)\1""")
    /**
     * A single * or _ that is not touching word characters or another marker on the outside, so
     * snake_case words and the markers of ** or __ pairs are never taken as italics.
     */
    private val italic = Regex("""(?<![A-Za-z0-9_*])([*_])(?![*_\s])(.+?)(?<![*_\s])\1(?![A-Za-z0-9_*])""")
    private val strike = Regex("""~~(?=\S)(.+?)(?<=\S)~~""")
    private val code = Regex("""`([^`\n]+)`""")
    private val heading = Regex("""(?m)^(#{1,6}) .*$""")
    private val quote = Regex("""(?m)^> .*$""")
    /**
     * Unlike tableLine, this allows no leading whitespace, so indented rows are not highlighted.
     */
    private val tableRow = Regex("""(?m)^\|.*\|\s*$""")

    /**
     * Оборачивает выделение (или вставляет пару маркеров) в токен.
     * Повторное нажатие убирает токен — и когда маркеры стоят вплотную снаружи
     * выделения, и когда выделены маркеры вместе с текстом. Пробелы по краям
     * выделения остаются снаружи маркеров.
     */
    fun toggle(value: TextFieldValue, format: MdFormat): TextFieldValue {
        val token = format.marker
        val text = value.text
        val start = value.selection.min
        val end = value.selection.max
        val sel = value.selection
        val selection = value.text.substring(sel.min, sel.max)

        // Маркеры стоят вплотную снаружи выделения — снимаем их
        if (start >= token.length && end + token.length <= text.length &&
            text.substring(start - token.length, start) == token &&
            text.substring(end, end + token.length) == token
        ) {
            val out = text.substring(0, start - token.length) + selection +
                text.substring(end + token.length)
            return TextFieldValue(out, TextRange(start - token.length, end - token.length))
        }
        // Выделены маркеры вместе с текстом — тоже снимаем
        if (selection.length >= 2 * token.length &&
            selection.startsWith(token) && selection.endsWith(token)
        ) {
            val inner = selection.substring(token.length, selection.length - token.length)
            val out = text.substring(0, start) + inner + text.substring(end)
            return TextFieldValue(out, TextRange(start, start + inner.length))
        }

        // The counts of leading and trailing whitespace are kept so the markers go around the
        // trimmed text. Markdown ignores "** a **" as emphasis.
        val lead = selection.length - selection.trimStart().length
        val trail = selection.length - selection.trimEnd().length
        val core = selection.trim()
        // An empty or whitespace-only selection is replaced by an empty marker pair, with the
        // caret between the markers so the user can type inside.
        if (core.isEmpty()) {
            val out = text.substring(0, start) + token + token + text.substring(end)
            return TextFieldValue(out, TextRange(start + token.length))
        }
        // For example, selection " hi " with token "*" becomes " *hi* ".
        val wrapped = selection.substring(0, lead) + token + core + token +
            selection.substring(selection.length - trail)
        val out = text.substring(0, start) + wrapped + text.substring(end)
        // Only the core stays selected, so a second press matches case 1 and undoes the wrap.
        return TextFieldValue(
            out,
            TextRange(start + lead + token.length, start + lead + token.length + core.length),
        )
    }

    /** Префикс строк выделения. Если у всех непустых строк он уже есть — снимает его. */
    fun toggleLinePrefix(value: TextFieldValue, prefix: String): TextFieldValue {
        val text = value.text
        // Widens the range to whole lines. When the selection starts at 0, lastIndexOf gets -1,
        // returns -1, and the start becomes 0.
        val start = text.lastIndexOf('\n', value.selection.min - 1) + 1
        val end = text.indexOf('\n', value.selection.max).let { if (it < 0) text.length else it }
        val block = text.substring(start, end)
        val lines = block.split('\n')
        // Any heading level of 1 to 6 counts as an existing prefix, so applying "## " to "# Title"
        // replaces the level instead of stacking hashes.
        val existing = if (prefix.startsWith("#")) Regex("""^#{1,6} """)
        else Regex("^" + Regex.escape(prefix))
        // The prefix is removed only if there is at least one non-blank line and every non-blank
        // line already has it. Otherwise the prefix is added.
        val remove = lines.any { it.isNotBlank() } &&
            lines.filter { it.isNotBlank() }.all { existing.containsMatchIn(it) }
        // When adding, any existing prefix is stripped first. Blank lines inside a multi-line
        // block are kept as they are, but a single blank line still gets the prefix.
        val updated = lines.joinToString("\n") { line ->
            if (remove) existing.replaceFirst(line, "")
            else if (line.isBlank() && lines.size > 1) line
            else prefix + existing.replaceFirst(line, "")
        }
        val out = text.substring(0, start) + updated + text.substring(end)
        val shift = updated.length - block.length
        // A collapsed caret moves by the total length change and is clamped to the rewritten
        // block. A range selection is widened to cover the whole block.
        return if (value.selection.collapsed) {
            TextFieldValue(out, TextRange((value.selection.start + shift).coerceIn(start, start + updated.length)))
        } else {
            TextFieldValue(out, TextRange(start, end + shift))
        }
    }

    /** Вставка текста вместо выделения, курсор — после вставки. */
    fun insert(value: TextFieldValue, insert: String): TextFieldValue {
        val start = value.selection.min
        // Replaces the selected range, or inserts at the caret when the selection is collapsed.
        val out = value.text.substring(0, start) + insert + value.text.substring(value.selection.max)
        return TextFieldValue(out, TextRange(start + insert.length))
    }

    /** Шаблон таблицы из двух столбцов; выделяется заголовок первого столбца. */
    fun insertTable(value: TextFieldValue): TextFieldValue {
        // Inserts after the selection's end and keeps the selected text.
        val start = value.selection.max
        val text = value.text
        // Newlines are added before and after the template only where needed to keep the table on
        // lines of its own.
        val lead = if (start == 0 || text[start - 1] == '\n') "" else "\n"
        val table = "| Столбец 1 | Столбец 2 |\n| --- | --- |\n|  |  |\n"
        val tail = if (start < text.length && text[start] != '\n') "\n" else ""
        val out = text.substring(0, start) + lead + table + tail + text.substring(start)
        val cursor = start + lead.length + "| ".length
        // Selects the first header placeholder so that typing replaces it.
        return TextFieldValue(out, TextRange(cursor, cursor + "Столбец 1".length))
    }

    /** Результат автовыравнивания: текст и карта смещений курсора. */
    class Aligned(val text: String, val mapping: OffsetMapping)

    /**
     * Выравнивает таблицы вне код-блоков: ячейки дополняются пробелами,
     * ячейки строки-разделителя — дефисами. Если вставлять нечего,
     * возвращается identity-отображение.
     */
    fun alignTables(text: String): Aligned {
        val lines = text.split('\n')
        val starts = IntArray(lines.size)
        var pos = 0
        /**
         * starts[i] is the offset of line i in text. The +1 accounts for the removed '\n'.
         */
        lines.forEachIndexed { i, l -> starts[i] = pos; pos += l.length + 1 }

        val inserts = ArrayList<Pair<Int, String>>() // позиция вставки, набивка
        var inFence = false
        var i = 0
        while (i < lines.size) {
            // A fence line toggles code mode and is never treated as part of a table.
            if (lines[i].trimStart().startsWith("```")) { inFence = !inFence; i++; continue }
            if (inFence || !tableLine.matches(lines[i])) { i++; continue }
            var j = i
            // Collects a block of consecutive table rows. A block needs at least two rows to be
            // aligned.
            while (j < lines.size && tableLine.matches(lines[j])) j++
            if (j - i >= 2) {
                // For each row, the positions of pipes not escaped by a backslash.
                val pipes = (i until j).map { li -> lines[li].indices.filter { lines[li][it] == '|' && (it == 0 || lines[li][it - 1] != '\\') } }
                val cols = pipes.maxOf { it.size - 1 }
                // The width of each column is the largest gap between adjacent pipes across the
                // rows. Rows with fewer cells count as 0. For example, "|a|bb|" and "|ccc|d|" give
                // widths [3, 2].
                val widths = IntArray(cols) { c -> pipes.maxOf { p -> if (c + 1 < p.size) p[c + 1] - p[c] - 1 else 0 } }
                for ((n, p) in pipes.withIndex()) {
                    val li = i + n
                    val isDelim = delimiterLine.matches(lines[li])
                    // Only cells the row already has are padded. Missing cells are not created.
                    for (c in 0 until p.size - 1) {
                        val got = p[c + 1] - p[c] - 1
                        val need = widths[c] - got
                        if (need <= 0) continue
                        // В строке-разделителе дефисы добавляются сразу за последним
                        // дефисом ячейки, в остальных строках пробелы — перед закрывающим пайпом
                        val content = lines[li].substring(p[c] + 1, p[c + 1])
                        // In a delimiter cell such as ":---:", the dashes go after the last dash
                        // so the closing colon stays at the edge.
                        val anchor = if (isDelim && '-' in content) p[c] + 1 + content.lastIndexOf('-') + 1 else p[c + 1]
                        inserts.add(starts[li] + anchor to (if (isDelim) "-" else " ").repeat(need))
                    }
                }
            }
            i = j
        }
        if (inserts.isEmpty()) return Aligned(text, OffsetMapping.Identity)
        /**
         * The rebuilding loop and both mapping directions rely on the insertion points being in
         * ascending order.
         */
        inserts.sortBy { it.first }

        val out = StringBuilder(text.length + inserts.sumOf { it.second.length })
        var prev = 0
        /**
         * Copies each original chunk up to an insertion point, then the padding for that point.
         */
        for ((pos, fill) in inserts) { out.append(text, prev, pos).append(fill); prev = pos }
        out.append(text, prev, text.length)

        val insertAt = IntArray(inserts.size) { inserts[it].first }
        val sizes = IntArray(inserts.size) { inserts[it].second.length }
        val mapping = object : OffsetMapping {
            // Adds the sizes of insertions strictly before the offset, so a caret at an insertion
            // point stays before the padding. With 2 chars inserted at 5, offset 5 maps to 5 and
            // offset 6 maps to 8.
            override fun originalToTransformed(offset: Int): Int {
                var shift = 0
                var k = 0
                while (k < insertAt.size && insertAt[k] < offset) shift += sizes[k++]
                return offset + shift
            }

            // Смещение внутри вставленной набивки отображается на точку вставки.
            override fun transformedToOriginal(offset: Int): Int {
                // shift is the padding already passed, so at is the insertion point in padded
                // coordinates. With 2 chars inserted at 5, padded offsets 5, 6 and 7 map to 5, and
                // 8 maps to 6.
                var shift = 0
                for (k in insertAt.indices) {
                    val at = insertAt[k] + shift
                    if (offset <= at) return offset - shift
                    if (offset <= at + sizes[k]) return insertAt[k]
                    shift += sizes[k]
                }
                // Clamps offsets past the end of the padded text back to the original length.
                return (offset - shift).coerceAtMost(text.length)
            }
        }
        return Aligned(out.toString(), mapping)
    }

    /**
     * Готовит таблицы к превью: дописывает строку-разделитель под шапку, если её
     * нет, и отделяет начало таблицы от непустой предыдущей строки пустой строкой.
     * Код-блоки не трогаются.
     */
    fun fixTables(text: String): String {
        val lines = text.split('\n')
        val out = ArrayList<String>(lines.size + 4)
        var fence = false
        for (i in lines.indices) {
            val line = lines[i]
            if (line.trimStart().startsWith("```")) fence = !fence
            // A table starts at a table row whose previous line is not a row. At index 0,
            // getOrNull returns null, which becomes an empty string.
            val startsTable = !fence && tableLine.matches(line) &&
                !tableLine.matches(lines.getOrNull(i - 1).orEmpty())
            // The next line must also be a row, so a single pipe-wrapped line is left as plain
            // text.
            val isTable = startsTable && (lines.getOrNull(i + 1)?.let { tableLine.matches(it) } == true)
            if (isTable && lines.getOrNull(i - 1)?.isNotBlank() == true) out.add("")
            out.add(line)
            // When the header is not followed by a delimiter, one is added with the header's cell
            // count. For example, "| a | b |" gets "| --- | --- |".
            if (isTable && !delimiterLine.matches(lines.getOrNull(i + 1).orEmpty())) {
                val cols = line.trim().removePrefix("|").removeSuffix("|").split('|').size
                out.add((1..cols).joinToString(" | ", "| ", " |") { "---" })
            }
        }
        return out.joinToString("\n")
    }

    /**
     * fixTables плюс пустая строка после цитаты (`>`), если за ней сразу идёт
     * обычный текст. Код-блоки не трогаем.
     */
    fun forDisplay(text: String): String {
        // Works on the output of fixTables, so any blank lines it added around tables are already
        // present here.
        val lines = fixTables(text).split('\n')
        val out = ArrayList<String>(lines.size + 4)
        var fence = false
        for (i in lines.indices) {
            val line = lines[i]
            if (line.trimStart().startsWith("```")) fence = !fence
            out.add(line)
            val next = lines.getOrNull(i + 1)
            // Without the blank line, Markdown's lazy continuation would pull the following plain
            // line into the quote.
            if (!fence && line.trimStart().startsWith(">") &&
                next != null && next.isNotBlank() && !next.trimStart().startsWith(">")
            ) out.add("")
        }
        return out.joinToString("\n")
    }

    /** Подсветка: только стили, никаких замен - длина и смещения не меняются. */
    fun annotate(text: String, marker: Color, accent: Color): AnnotatedString {
        val b = AnnotatedString.Builder(text)
        // Dims the left opening and right closing marker characters of a match. The range end is
        // inclusive, so last + 1 is exclusive.
        fun AnnotatedString.Builder.markers(r: MatchResult, left: Int, right: Int) {
            addStyle(SpanStyle(color = marker), r.range.first, r.range.first + left)
            addStyle(SpanStyle(color = marker), r.range.last + 1 - right, r.range.last + 1)
        }

        // --- Блочные конструкции: стилизуем содержимое, маркеры - слабо. ---
        heading.findAll(text).forEach { r ->
            val level = r.groupValues[1].length
            // The size steps down from 1.35em for "#" by 0.1em per level and is floored at 1.0em,
            // so levels 5 and 6 both render at 1.0em.
            b.addStyle(SpanStyle(fontSize = (1.35f - 0.1f * (level - 1)).coerceAtLeast(1.0f).em, fontWeight = FontWeight.Bold), r.range.first, r.range.last + 1)
            // The dimmed span covers the hashes and the space after them.
            b.addStyle(SpanStyle(color = marker), r.range.first, r.range.first + level + 1)
        }
        quote.findAll(text).forEach { r ->
            b.addStyle(SpanStyle(color = accent, fontStyle = FontStyle.Italic), r.range.first + 2, r.range.last + 1)
            b.addStyle(SpanStyle(color = marker), r.range.first, r.range.first + 2)
        }
        // Строки таблицы - моноширинным шрифтом, лигатуры отключены.
        val tableLines = tableRow.findAll(text).toList()
        tableLines.forEachIndexed { n, r ->
            b.addStyle(SpanStyle(fontFamily = monoFamily, fontFeatureSettings = "liga 0, calt 0"), r.range.first, r.range.last + 1)
            val line = r.value
            // The following row counts only if it starts right after this row's line break,
            // meaning the rows are adjacent.
            val next = tableLines.getOrNull(n + 1)?.takeIf { it.range.first == r.range.last + 2 }
            when {
                // A delimiter row is dimmed as a whole. A row directly above a delimiter is the
                // header and is made bold.
                delimiterLine.matches(line) ->
                    b.addStyle(SpanStyle(color = marker), r.range.first, r.range.last + 1)
                next != null && delimiterLine.matches(next.value) ->
                    b.addStyle(SpanStyle(fontWeight = FontWeight.Bold), r.range.first, r.range.last + 1)
            }
            // Every pipe is dimmed, including escaped ones.
            line.forEachIndexed { k, c ->
                if (c == '|') b.addStyle(SpanStyle(color = marker), r.range.first + k, r.range.first + k + 1)
            }
        }

        // --- Строчные конструкции. Маркеры приглушаем, содержимое стилизуем. ---
        bold.findAll(text).forEach { r -> b.addStyle(SpanStyle(fontWeight = FontWeight.Bold), r.range.first, r.range.last + 1); b.markers(r, 2, 2) }
        italic.findAll(text).forEach { r -> b.addStyle(SpanStyle(fontStyle = FontStyle.Italic), r.range.first, r.range.last + 1); b.markers(r, 1, 1) }
        // The strikethrough covers only the text between the two "~~" markers. last - 1 is the
        // exclusive end just before the closing pair.
        strike.findAll(text).forEach { r -> b.addStyle(SpanStyle(textDecoration = TextDecoration.LineThrough), r.range.first + 2, r.range.last - 1); b.markers(r, 2, 2) }
        // The background is the marker colour at 15% opacity.
        code.findAll(text).forEach { r -> b.addStyle(SpanStyle(fontFamily = monoFamily, fontFeatureSettings = "liga 0, calt 0", background = marker.copy(alpha = 0.15f)), r.range.first, r.range.last + 1); b.markers(r, 1, 1) }
        return b.toAnnotatedString()
    }
}
