/*
 * Splits a chat composer's text into prose runs and markdown tables, shows each run as its own
 * text field and each table as an editable grid, and writes every edit back into the one full
 * text. ComposerTables.split produces FieldPart offsets into the full text; prose fields show a
 * `sub` view and write back through withText, grids write back through withTable, and a paste can
 * become a markdown table through pastedTable. A grid keeps a GridLayout of stable row and column
 * ids plus dragged column widths in remembered state and fits it to the table's size on each
 * composition. Focus moves between cells through FocusRequester maps keyed by (row, column), where
 * row -1 is the header, and through a TableDoor that lets the neighbouring prose field hand focus
 * into a grid. A small cached linkage resolves a type switch over the two FieldPart kinds through
 * SwitchBootstraps.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.core.text.TableText
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.sideways
import kotlin.math.min
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.zenmerex.app.ui.AppText
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Density
import com.zenmerex.app.ui.AppBasicTextField
import java.util.HashMap
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Splits composer text into prose and markdown table parts and maps edits
 * of those parts back onto the full text.
 */
object ComposerTables {
    /**
     * A table row is any line whose first and last non-blank characters are pipes, so "| a | b |"
     * matches and "a | b" does not.
     */
    private val tableLine = Regex("^\\s*\\|.*\\|\\s*$")
    /**
     * Matches a delimiter row of cells with at least three dashes and optional alignment colons,
     * such as "|---|:--:|". Outer pipes are optional, so a bare "---" also matches here.
     */
    private val delimiterLine = Regex("^\\s*\\|?\\s*:?-{3,}:?\\s*(\\|\\s*:?-{3,}:?\\s*)*\\|?\\s*$")

    /** Splits text into alternating text and table sections, keeping every offset. */
    fun split(text: String): List<FieldPart> {
        // Splits on '\n' only, so a '\r' stays at the end of its line and counts toward that
        // line's length.
        val lines = text.split('\n')
        // offsets[k] is where line k starts in the text. The +1 covers the newline that split
        // removed, so "ab\ncd" gives offsets 0 and 3.
        val offsets = IntArray(lines.size)
        run {
            var at = 0
            lines.indices.forEach { offsets[it] = at; at += lines[it].length + 1 }
        }
        // Each entry is an inclusive (first line, last line) range of one table.
        val tables = mutableListOf<Pair<Int, Int>>()
        // Toggles on every line that starts with ``` after leading spaces, so lines inside a code
        // fence never start a table.
        var fenced = false
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            if (line.trimStart().startsWith("```")) {
                fenced = !fenced
                i++
                continue
            }
            // A table needs a header line and a delimiter line below it, so the last line can
            // never start one.
            if (fenced || i + 1 >= lines.size) { i++; continue }
            val next = lines[i + 1]
            // The pipe check rejects a bare dash line such as "---", which delimiterLine accepts
            // but which is not taken as a table delimiter here.
            if (!tableLine.matches(line) || !delimiterLine.matches(next) || '|' !in next) { i++; continue }

            // Body rows run on from the line after the delimiter for as long as lines match
            // tableLine. The first line that does not match ends the table.
            var j = i + 2
            while (j < lines.size && tableLine.matches(lines[j]) && !lines[j].trimStart().startsWith("```")) j++
            tables.add(i to j - 1)
            // Scanning resumes at the first line after the table, so tables never overlap.
            i = j
        }
        // With no table, the whole text is a single Text part covering 0 until its length.
        if (tables.isEmpty()) return listOf(FieldPart.Text(0, text.length))

        val parts = mutableListOf<FieldPart>()
        var textFrom = 0
        tables.forEach { (first, last) ->
            val tStart = offsets[first]
            // tEnd stops at the end of the last row's characters, which excludes the newline after
            // it.
            val tEnd = offsets[last] + lines[last].length
            // The text before a table ends short of the newline that leads into it.
            if (first > 0) parts.add(FieldPart.Text(textFrom, tStart - 1))
            parts.add(FieldPart.Table(tStart, tEnd, MdTable.parse(lines.subList(first, last + 1))))
            // The next prose run starts after the newline that follows the table.
            textFrom = tEnd + 1
        }
        // parts is not empty here, and its last element is the last table, so tail is that table's
        // end offset.
        val tail = parts.last().end
        // Text after the last table starts past its newline. When the table ends the text, an
        // empty Text at the end with lead "\n" gives the user a place to type below it. For
        // example, "|a|\n|---|" (length 9) gives Table(0, 9) and Text(9, 9, lead "\n").
        parts.add(
            if (tail < text.length) FieldPart.Text(tail + 1, text.length)
            else FieldPart.Text(text.length, text.length, lead = "\n"),
        )
        return parts
    }

    /**
     * Builds the field value for one prose part. The selection is shifted to part-relative offsets
     * when it lies within the part and otherwise becomes a caret at the part's end. A composition
     * is kept only when it also lies within. For example, with part (4, 10) and a full selection
     * at 6, the field gets a caret at 2.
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
        // The lead applies only to an empty part, which is the placeholder after a final table,
        // and only once something is typed. This writes the separating newline exactly once and
        // never leaves a stray one.
        val lead = if (part.start == part.end && value.text.isNotEmpty()) part.lead else ""
        // shift maps field offsets back to full-text offsets. For part (9, 9) with lead "\n",
        // typing "x" with the caret at 1 gives a full caret at 1 + 9 + 1 = 11, just after the x.
        val shift = part.start + lead.length
        return TextFieldValue(
            text = full.text.substring(0, part.start) + lead + value.text + full.text.substring(part.end),
            selection = TextRange(value.selection.start + shift, value.selection.end + shift),
            composition = value.composition?.let { TextRange(it.start + shift, it.end + shift) },
        )
    }

    /**
     * Replaces the table's span with the serialized markdown and puts a caret one character past
     * the table, which is the start of the line below it. The caret is capped at the text's end
     * when nothing follows.
     */
    fun withTable(full: TextFieldValue, part: FieldPart.Table, table: MdTable): TextFieldValue {
        val md = table.toMarkdown()
        val text = full.text.substring(0, part.start) + md + full.text.substring(part.end)
        // Example: a 9-character table replaced at 0..9 in a text of length 9 gives a caret at 10,
        // which the cap lowers to 9.
        return TextFieldValue(text, TextRange((part.start + md.length + 1).coerceAtMost(text.length)))
    }

    /** The span one edit inserted, as offsets into the edited text. */
    fun inserted(before: TextFieldValue, after: TextFieldValue): IntRange? {
        // An unchanged text returns null, so selection-only or composition-only changes never
        // count as insertions.
        if (before.text == after.text) return null
        // The edit is assumed to have replaced before's selection. The insertion starts at the
        // selection's start, and the fromEnd characters after the old selection are expected at
        // the end of after.
        val start = before.selection.min
        val fromEnd = before.text.length - before.selection.max
        // Example: "abcd" with the caret at 2 becoming "abXYcd" gives fromEnd 2 and end 6 - 2 = 4,
        // so the inserted span is 2 until 4, which is "XY".
        val end = after.text.length - fromEnd
        // A net deletion makes end fall before start. For example, "abcd" with the caret at 2
        // becoming "acd" gives end 1, so the method returns null.
        if (end < start) return null
        // The text before and after the edited selection must be unchanged.

        if (!after.text.regionMatches(0, before.text, 0, start)) return null
        // Also requires the unchanged suffix to sit right after the inserted span. An edit away
        // from the old selection, such as a change made elsewhere by the keyboard, therefore
        // returns null.
        if (!after.text.regionMatches(end, before.text, before.selection.max, fromEnd)) return null
        // The range is end-exclusive, so an empty insertion yields an empty range.
        return start until end
    }

    /** Cells of tab-separated text or of text that is a single markdown table, or null. */
    fun grid(text: String): List<List<String>>? {
        // Tab-separated text takes priority over markdown. Whatever TableText.tsv returns, when
        // not null, is the answer.
        TableText.tsv(text)?.let { return it }

        val trimmed = text.trim('\n', '\r')
        val parts = split(trimmed)

        // Exactly one table part is required. singleOrNull gives null for zero tables and for two
        // or more.
        val table = parts.singleOrNull { it is FieldPart.Table } as FieldPart.Table? ?: return null

        // Any non-blank prose around the table rejects it. The empty trailing placeholder Text
        // passes this check.
        if (parts.any { it is FieldPart.Text && trimmed.substring(it.start, it.end).isNotBlank() }) return null
        // The header comes first, then the body rows, giving one list of cell rows.
        val cells = buildList {
            add(table.table.header)
            addAll(table.table.rows)
        }
        // The number of cell rows (including the header) times the number of columns must exceed
        // 1. A header-only table with one column gives 1 and yields null, while a header-only
        // table with two columns passes.
        return cells.takeIf { it.size * table.table.columns > 1 }
    }

    /** Cells of the text one edit inserted, or null if it is not a table. */
    fun pastedGrid(before: TextFieldValue, after: TextFieldValue): List<List<String>>? {
        // span.last + 1 turns the inclusive range back into the end-exclusive substring end.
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
        // The text after the edit is the working copy. Everything below rebuilds it around the
        // pasted content.
        val text = after.text
        // from and to narrow the inserted span past its leading and trailing line breaks. Leading
        // breaks stay in head. Trailing breaks between to and the span's end are not in pasted or
        // tail, so they do not appear in the result.
        var from = span.first
        var to = span.last + 1
        while (from < to && (text[from] == '\n' || text[from] == '\r')) from++
        while (to > from && (text[to - 1] == '\n' || text[to - 1] == '\r')) to--
        val head = text.substring(0, from)
        // Inside an open code fence the paste stays as it came.
        if (head.split('\n').count { it.trimStart().startsWith("```") } % 2 == 1) return null
        // pasted is the inserted content without its outer line breaks.
        val pasted = text.substring(from, to)

        // Tab-separated text of at most two columns counts only when some first
        // cell holds text; otherwise the paste must already contain a markdown table.

        val md = TableText.tsv(pasted)
            ?.takeIf { grid -> grid[0].size > 2 || grid.any { row -> row[0].isNotBlank() } }
            ?.let { grid -> TableText.markdown(grid) }
            ?: pasted.takeIf { split(it).any { part -> part is FieldPart.Table } }
        // Here md is either TableText.markdown of a tab grid, or the pasted text itself when it
        // already contains a markdown table, possibly with prose around it.
        if (md == null) return null
        // tail is the text that followed the cursor before the paste, taken from the end of the
        // whole inserted span.
        val tail = text.substring(span.last + 1)
        // Whether the pasted markdown ends on a table row. This decides both the trailing
        // separation and where the cursor lands.
        val lastIsTable = tableLine.matches(md.substringAfterLast('\n'))

        // A table starting or ending mid-line gets a line of its own, and one
        // that meets table rows is set apart from them by a blank line.
        val lead = if (head.isNotEmpty() && tableLine.matches(md.substringBefore('\n'))) {
            // When head does not end in a newline, the table would start mid-line, so a newline is
            // added. A second newline is added when the line before is a table row. For example,
            // head "x" gives "\n", and head "|a|\n|-|\n" checks "|-|", finds a table row and gives
            // "\n" for a blank line.
            val partial = !head.endsWith('\n')
            (if (partial) "\n" else "") +
                (if (tableLine.matches((if (partial) head else head.dropLast(1)).substringAfterLast('\n'))) "\n" else "")
        } else ""
        // The same rule applies after the paste, using tail's first line. Tail "rest" gives "\n",
        // and tail "\n|b|" checks "|b|" and gives "\n" so the two tables stay apart.
        val trail = if (tail.isNotEmpty() && lastIsTable) {
            val partial = !tail.startsWith('\n')
            (if (partial) "\n" else "") +
                (if (tableLine.matches((if (partial) tail else tail.drop(1)).substringBefore('\n'))) "\n" else "")
        } else ""
        // The result is the original text before and after, with the separators placed around the
        // converted markdown.
        val out = head + lead + md + trail + tail
        // end is the offset just past the markdown and before any trailing separator.
        val end = head.length + lead.length + md.length
        // After a table the cursor goes to the following line, if there is one.

        return TextFieldValue(out, TextRange(if (lastIsTable && end < out.length) end + 1 else end))
    }

    /**
     * Removes the table together with one adjacent newline: the newline before it when the table
     * does not start the text, otherwise the newline after it when there is one. For example,
     * "hi\n|a|\n|-|" with the table at 3..10 becomes "hi" with the caret at 2.
     */
    fun withoutTable(full: TextFieldValue, part: FieldPart.Table): TextFieldValue {
        val start = if (part.start > 0) part.start - 1 else part.start
        // For a table at offset 0 in "|a|\n|-|\nok", end 7 becomes 8, which leaves "ok" with the
        // caret at 0.
        val end = if (part.start == 0 && part.end < full.text.length) part.end + 1 else part.end
        val text = full.text.substring(0, start) + full.text.substring(end)
        return TextFieldValue(text, TextRange(start.coerceAtMost(text.length)))
    }

    /**
     * Both ends are compared inclusively, so a caret exactly at part.end still counts as inside.
     */
    private fun TextRange.inside(part: FieldPart.Text) = min >= part.start && max <= part.end
}

/**
 * The gap between cells. The grid's outlineVariant background shows through these gaps as the
 * table lines.
 */
private val CellGap = 1.dp
private val CellPadding = 8.dp
/**
 * Width of a column edge's touch target. Handle offsets center it using half of this value.
 */
private val EdgeTouch = 16.dp

/**
 * One grid cell drawn as two layers: the cell's text with markdown stripped, one non-empty line
 * per row, and a transparent BasicTextField on top that owns the edit state. The field sends every
 * text change to onText and, on the keyboard action, sends its lines to onStructure. Focus on the
 * outer box reports onFocus, while focus on the field itself reports onCaret and lights the cell.
 */
@Composable
private fun TableCell(
    text: String,
    isHeader: Boolean,
    width: Dp,
    align: CellAlign,
    focusFirst: Boolean,
    caretHere: Boolean,
    modifier: Modifier,
    onFocus: () -> Unit,
    onCaret: () -> Unit,
    onText: (String) -> Unit,
    onStructure: (List<String>) -> Unit,
    onLeave: (Boolean) -> Boolean,
    onKey: (KeyEvent) -> Boolean
) {
    // Each drawn line gets the height that lineHeight gives for the body style, so the drawn rows
    // line up with the field's lines above them.
    val body = MaterialTheme.typography.bodyMedium
    val line = lineHeight(body, LocalDensity.current)
    Box(
        modifier =
            Modifier
                .then(modifier)
                .width(width)
                .fillMaxHeight()
                .background(if (isHeader) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface)
                .padding(horizontal = CellPadding, vertical = 2.dp)
                .onFocusChanged { if (it.isFocused) onFocus() }
                .onPreviewKeyEvent(onKey)
    ) {
        // Под прозрачным полем ввода виден текст ячейки без разметки.
        val lines = remember(text) { stripMarkdown(text).split('\n').filter(String::isNotEmpty) }
        // Empty lines are filtered out before drawing, and each remaining line is cut to a single
        // line.
        Column {
            lines.forEach { Text(text = it, style = body, modifier = Modifier.height(line), maxLines = 1) }
        }
        val state =
            remember {
                // The field keeps its state while it is edited, so the caret stays where the user
                // types. It starts with the caret at the end of the text.
                TextFieldState(
                    text,
                    TextRange(text.length)
                )
            }
        // Only a text that differs from the field's own, such as the first line that onStructure
        // keeps, replaces it, with the caret at the end.
        LaunchedEffect(text) { if (text != state.text.toString()) state.setTextAndPlaceCursorAtEnd(text) }
        // The collector always calls the latest onText, which holds the current table.
        val currentOnText by rememberUpdatedState(onText)
        // snapshotFlow emits the current text at once, so onText also runs with the unchanged text
        // when the cell is first shown.
        LaunchedEffect(state) {
            snapshotFlow { state.text.toString() }.collect { currentOnText(it) }
        }
        // Drives the decorator's highlight while the field itself holds focus.
        val focused = remember { mutableStateOf(false) }
        // Targets the text field rather than the outer box, so caretHere puts the caret inside the
        // field.
        val caret = remember { FocusRequester() }
        // runCatching absorbs a requestFocus that fails, for example while the requester is not
        // yet attached.
        LaunchedEffect(caretHere) { if (caretHere) runCatching { caret.requestFocus() } }
        // The text is drawn transparent, so the user sees the stripped text below along with this
        // field's caret and selection. The field grows to at most five lines.
        BasicTextField(
            state = state,
            modifier =
                Modifier
                    .matchParentSize()
                    .focusRequester(caret)
                    .then(if (focusFirst) Modifier.focusRequester(remember { FocusRequester() }) else Modifier)
                    .onFocusChanged {
                        // Kept in sync on every focus change so the highlight turns off when focus
                        // leaves.
                        focused.value = it.isFocused
                        if (it.isFocused) onCaret()
                    },
            textStyle =
                body.copy(
                    color = Color.Transparent,
                    textAlign = TextAlign.Start
                ),
            lineLimits = TextFieldLineLimits.MultiLine(maxHeightInLines = 5),
            onKeyboardAction = { onStructure(state.text.toString().lines()) },
            decorator =
                TextFieldDecorator { inner ->
                    Box(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .background(
                                    // Подсвечивается ячейка с фокусом в поле ввода.
                                    if (focused.value) {
                                        MaterialTheme.colorScheme.surfaceContainerHighest
                                    } else {
                                        Color.Transparent
                                    }
                                )
                    ) { inner() }
                }
        )
    }
}

/**
 * Draws a table as a header row (index -1) and body rows of TableCell, keyed by stable row and
 * column ids, with drag handles on column edges, buttons to add a row or a column, and a menu.
 * Every structural edit goes through change, which stores the new layout, records where focus
 * should land and passes the new table to onChange. Focus entering from neighbouring prose uses
 * door.enter, set after each composition.
 */
@Composable
private fun TableGrid(
    table: MdTable,
    focusFirst: Boolean,
    door: TableDoor,
    onChange: (MdTable) -> Unit,
    onRemove: () -> Unit,
    onLeave: (Boolean) -> Boolean,
    onSend: () -> Unit
) {
    // Used by Enter and Tab to move focus through the cells in order.
    val focus = LocalFocusManager.current
    val density =
        LocalDensity.current

    // Строки и столбцы адресуются стабильными id, а не позицией.
    var stored by remember { mutableStateOf(GridLayout.of(table.rows.size, table.columns)) }
    // The remembered layout is fitted to the table's current row and column counts on every
    // composition. The stored value itself changes only through change and the column handles.
    val layout = stored.fit(table.rows.size, table.columns)

    // The header row has no id in the layout and uses -1 in its place.
    fun rowKeyAt(layout: GridLayout, r: Int): Long = if (r < 0) -1L else layout.rows[r]

    // Строка и столбец под курсором, по id.
    var rowKey by remember { mutableStateOf<Long?>(null) }
    var columnKey by remember { mutableStateOf<Long?>(null) }
    // row is -1 both when no row has the cursor and when the header has it, and also when the
    // remembered id is no longer in the layout.
    val row = rowKey?.let { layout.rows.indexOf(it) } ?: -1
    // column falls back to 0 when no column key is set or its id is gone.
    val column = columnKey?.let { layout.columns.indexOf(it).takeIf { i -> i >= 0 } ?: 0 } ?: 0

    // Requesters are keyed by position, not id, and are created on first use by getOrPut. Each is
    // attached to its cell's outer box.
    val requesters = remember { HashMap<Pair<Int, Int>, FocusRequester>() }
    // Куда поставить фокус после правки; срабатывает, только пока таблица та же.
    var focusAt by
        remember { mutableStateOf(if (focusFirst) table to (-1 to 0) else null as Pair<MdTable, Pair<Int, Int>>?) }
    // Runs again when the table changes. A pending target whose table differs from the current one
    // waits, without being cleared, until the table it was made for arrives.
    LaunchedEffect(focusAt, table) {
        val pending = focusAt ?: return@LaunchedEffect
        if (pending.first != table) return@LaunchedEffect
        // Focus is requested only when a requester exists for the target position, and runCatching
        // absorbs a failed request.
        runCatching { requesters[pending.second]?.requestFocus() }
        // Clearing the target ensures each focus target is applied once.
        focusAt = null
    }

    // Changes the layout before reporting the table. When a target is given, it also moves the
    // cursor keys and queues focus for the new table. A negative target row clears rowKey, which
    // stands for the header.
    fun change(next: MdTable, nextLayout: GridLayout, at: Pair<Int, Int>? = null) {
        stored = nextLayout
        if (at != null) {
            rowKey = if (at.first < 0) null else nextLayout.rows.getOrNull(at.first)
            columnKey = nextLayout.columns.getOrNull(at.second)
            focusAt = next to at
        }
        onChange(next)
    }

    // Ячейка, в которую ставится курсор: (id строки, id столбца).
    var caretAt by remember { mutableStateOf<Pair<Long, Long>?>(null) }
    // Reassigned after every composition so door.enter always sees the current table and layout.
    SideEffect {
        door.enter = { fromStart ->
            // Вход сверху ведёт в первую ячейку заголовка, снизу — в последнюю ячейку.
            val r = if (fromStart) -1 else table.rows.lastIndex
            val c = if (fromStart) 0 else table.columns - 1
            caretAt = rowKeyAt(layout, r) to layout.columns[c]
            requesters[r to c]?.requestFocus() ?: false
        }
    }

    // Body cells are measured with this style and header cells with its semibold copy.
    val body = MaterialTheme.typography.bodyMedium
    val header = body.copy(fontWeight = FontWeight.SemiBold)
    val measure = rememberTextMeasurer()
    // Upper bound for a measured column width: 60% of the window width, kept within
    // ColumnWidths.least and ColumnWidths.ownMost. When the window width reads 0, the bound is
    // just ColumnWidths.ownMost.
    val ownMost: Dp =
        with(density) { LocalWindowInfo.current.containerSize.width.toDp() }
            .let { screen ->
                if (screen > 0.dp) {
                    // Example: a 400dp wide window gives 240dp, which is then capped at
                    // ColumnWidths.ownMost.
                    minOf(ColumnWidths.ownMost, maxOf(ColumnWidths.least, screen * 0.6f))
                } else {
                    ColumnWidths.ownMost
                }
            }
    // Собственная ширина столбца — по самому длинному тексту в одну строку.
    val own =
        remember(table.header, table.rows, body, density, ownMost) {
            (0 until table.columns).map { column ->
                (
                    listOf(table.header[column] to header) +
                        table.rows.map { cells -> cells[column] to body }
                    ).maxOf { (text, style) ->
                            if (text.isBlank()) {
                                // Blank cells add no width, so a column of blanks falls back to
                                // ColumnWidths.least after the clamp.
                                0
                            } else {
                                // Each cell is measured unwrapped on one line. The column's own
                                // width is its widest cell plus both paddings and 2dp, clamped to
                                // ColumnWidths.least and ownMost.
                                measure
                                    .measure(
                                        text,
                                        style,
                                        softWrap = false,
                                        maxLines = 1
                                    ).size.width
                            }
                        }.let { width ->
                            (with(density) { width.toDp() } + CellPadding * 2 + 2.dp).coerceIn(
                                ColumnWidths.least,
                                ownMost
                            )
                        }
                }
            }
    // Ширина, заданная перетаскиванием, главнее собственной.
    val widths = own.mapIndexed { column, own -> layout.widths[column] ?: own }

    // Cells get 8dp of room at the sides and 4dp above and below.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        // Clipped to rounded corners with the outline color behind, so the cell gaps draw as
        // lines. The box scrolls horizontally when the columns are wider than the screen.
        Box(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.outlineVariant)
                    .sideways(rememberScrollState(), false)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(CellGap)) {
                // Row -1 is the header, followed by each body row in order.
                for (r in -1..table.rows.lastIndex) {
                    // Keying by row id keeps each TableCell's remembered field state with its row
                    // when rows are inserted, moved or sorted.
                    key(if (r < 0) -1L else layout.rows[r]) {
                        // IntrinsicSize.Min makes every cell in the row as tall as the tallest
                        // one, which the cells fill through fillMaxHeight.
                        Row(
                            modifier =
                                Modifier.height(
                                    IntrinsicSize.Min
                                ),
                            horizontalArrangement = Arrangement.spacedBy(CellGap)
                        ) {
                            // One cell per column, keyed by the column's stable id.
                            for (c in 0..table.columns - 1) {
                                key(layout.columns[c]) {
                                    // Each cell's outer box is attached to the requester for its
                                    // (r, c) position.
                                    TableCell(
                                        text = if (r < 0) table.header[c] else table.rows[r][c],
                                        isHeader = r < 0,
                                        width = widths[c],
                                        align = table.alignment(c),
                                        focusFirst = r < 0 && c == 0 && focusFirst,
                                        caretHere = caretAt == rowKeyAt(layout, r) to layout.columns[c],
                                        modifier =
                                            Modifier.focusRequester(
                                                requesters.getOrPut(r to c) { FocusRequester() }
                                            ),
                                        onFocus = {
                                            rowKey = rowKeyAt(layout, r)
                                            columnKey = layout.columns[c]
                                        },
                                        onCaret = { caretAt = null },
                                        onText = { text ->
                                            if (r < 0) {
                                                // Header edits go to setHeader, and body edits go to
                                                // setCell.
                                                onChange(table.setHeader(c, text))
                                            } else {
                                                onChange(table.setCell(r, c, text))
                                            }
                                        },
                                        onStructure = { lines ->
                                            // Первая строка остаётся в ячейке, под ней добавляется новая строка таблицы.
                                            val first = lines.firstOrNull().orEmpty()
                                            val kept = if (r < 0) table.setHeader(c, first) else table.setCell(r, c, first)
                                            change(kept.addRow(r), layout.withRow(r + 1), (r + 1) to c)
                                        },
                                        onLeave = { forward ->
                                            // За краем таблицы решает владелец, иначе курсор уходит в соседнюю строку.
                                            val next = if (forward) r + 1 else r - 1
                                            if (next < -1 || next > table.rows.lastIndex) {
                                                // Past the header or the last row, the owner decides
                                                // where focus goes.
                                                onLeave(forward)
                                            } else {
                                                // Records the target so its field pulls the caret in
                                                // through caretHere, and also focuses the target
                                                // cell's box directly.
                                                caretAt = rowKeyAt(layout, next) to layout.columns[c]
                                                requesters[next to c]?.requestFocus() ?: false
                                            }
                                        },
                                        onKey = keys@{ event ->
                                            if (event.type != KeyEventType.KeyDown) return@keys false
                                            // Only key-down events are handled. Key-up events pass
                                            // through to the field.
                                            when {
                                                // Ctrl/Cmd+Enter отправляет сообщение.
                                                event.key == Key.Enter &&
                                                    (event.isCtrlPressed || event.isMetaPressed) -> {
                                                    // Returns true so the field does not also get the
                                                    // Enter.
                                                    onSend()
                                                    true
                                                }

                                                // Tab в последней ячейке добавляет строку.
                                                event.key == Key.Tab &&
                                                    !event.isShiftPressed &&
                                                    r == table.rows.size - 1 &&
                                                    c == table.columns - 1 -> {
                                                    // Appends a row at the end and focuses its first
                                                    // cell. With no body rows, the header's last cell
                                                    // qualifies, because rows.size - 1 is then -1.
                                                    change(table.addRow(), layout.withRow(table.rows.size), table.rows.size to 0)
                                                    true
                                                }
                                                // Any other Enter or Tab moves focus linearly
                                                // through the cells, backward with Shift.
                                                event.key == Key.Enter || event.key == Key.Tab -> {
                                                    focus.moveFocus(
                                                        if (event.isShiftPressed) {
                                                            FocusDirection.Previous
                                                        } else {
                                                            FocusDirection.Next
                                                        }
                                                    )
                                                    true
                                                }
                                                else -> false
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Ручки границ столбцов поверх рядов.
            Box(modifier = Modifier.matchParentSize()) {
                // edge holds the right side of each column as the widths and the gaps between them
                // add up. Widths of 100dp and 80dp give 100dp, then 181dp.
                var edge = 0.dp
                widths.forEachIndexed { index, width ->
                    edge += width + if (index > 0) CellGap else 0.dp
                    // Ручка стоит посередине зазора, у последнего столбца — у правого края.
                    val last = index == widths.lastIndex
                    // A handle is centered on the gap after its column (100dp gives 100.5 - 8 =
                    // 92.5dp), while the last column's handle sits inside its right border.
                    ColumnEdge(
                        edge = if (last) edge - EdgeTouch else edge + CellGap / 2 - EdgeTouch / 2,
                        alignment = Alignment.CenterStart,
                        label = "Ширина столбца " + (index + 1),
                        onResize =
                            remember(table, index, own, density) {
                                { delta: Float ->
                                    val fitted = stored.fit(table.rows.size, table.columns)
                                    // Reads stored at drag time, not the captured layout, so
                                    // successive drag deltas build on each other.
                                    val from = fitted.widths[index] ?: own[index]
                                    // The handle's pixel delta is converted to dp and added to the
                                    // current width, then passed to widen.
                                    stored = fitted.widen(index, own, from + with(density) { delta.toDp() })
                                }
                            },
                        onDragEnd = remember(layout, index) { { stored = layout.shrink(index) } }
                    )
                }
            }
        }
        // Action row under the grid: two add buttons on the left and the menu pushed to the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(
                onClick = {
                    // Новая строка — под строкой курсора, без курсора — в конец.
                    val at = if (row >= 0) row else table.rows.lastIndex
                    change(table.addRow(at), layout.withRow(at + 1))
                }
            ) { Text("Строка") }
            // The new column goes after the cursor's column, which is 0 when no column has the
            // cursor.
            TextButton(onClick = { change(table.addColumn(column), layout.withColumn(column + 1)) }) { Text("Столбец") }
            Spacer(Modifier.weight(1f))
            // Row and column removals in the menu go through change, so layout and focus follow
            // them.
            TableMenu(table, row, column, layout, widths, ::change, onRemove)
        }
    }
}

/** Ручка границы колонки. */
@Composable
private fun ColumnEdge(
    edge: Dp,
    alignment: Alignment,
    label: String,
    onResize: (Float) -> Unit,
    onDragEnd: () -> Unit
) {
    // Switches the handle line to the stronger outline color while a drag is active.
    var dragging by remember { mutableStateOf(false) }
    // The gesture lives across compositions, so it calls the latest handlers.
    val resize by rememberUpdatedState(onResize)
    val dragEnd by rememberUpdatedState(onDragEnd)
    // Fills the grid area with 3dp of inset at top and bottom. The handle is placed from its start
    // edge by the given offset.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(vertical = 3.dp)
    ) {
        Box(
            modifier =
                Modifier
                    .align(alignment)
                    .offset(x = edge)
                    .width(EdgeTouch)
                    .fillMaxHeight()
                    .semantics {
                        // Gives each handle a label that includes the column number, so each one
                        // can be told apart.
                        contentDescription = label
                        role = Role.Button
                    }
                    .pointerInput(Unit) {
                        // Only the horizontal part of each drag delta, in pixels, reaches resize.
                        // A cancelled drag also ends with dragEnd.
                        detectDragGestures(
                            onDragStart = { dragging = true },
                            onDragEnd = {
                                dragging = false
                                dragEnd()
                            },
                            onDragCancel = {
                                dragging = false
                                dragEnd()
                            }
                        ) { _, drag -> resize(drag.x) }
                    }
        ) {
            // The visible part of the handle is a 1.5dp line centered in the touch target.
            Box(
                modifier =
                    Modifier
                        .width(1.5.dp)
                        .fillMaxHeight()
                        .align(Alignment.Center)
                        .background(if (dragging) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.outlineVariant)
            )
        }
    }
}

/**
 * Small menu with row, column and whole-table removal. Removing a row focuses the row above, which
 * is the header for row 0. Removing a column focuses the same index or the new last column:
 * deleting column 2 of 3 focuses column 1.
 */
@Composable
private fun TableMenu(
    table: MdTable,
    row: Int,
    column: Int,
    layout: GridLayout,
    widths: List<Dp>,
    onRemove: (MdTable, GridLayout, Pair<Int, Int>) -> Unit,
    onRemoveAll: () -> Unit
) {
    // Whether the dropdown is showing.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text("···") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // A row can be removed only when a body row has the cursor.
            if (row >= 0) {
                DropdownMenuItem(
                    text = { Text("Удалить строку") },
                    onClick = {
                        open = false
                        onRemove(table.removeRow(row), layout.withoutRow(row), (row - 1) to column)
                    }
                )
            }
            // The last remaining column cannot be removed.
            if (table.columns > 1) {
                DropdownMenuItem(
                    text = { Text("Удалить столбец") },
                    onClick = {
                        open = false
                        onRemove(table.removeColumn(column), layout.withoutColumn(column), row to min(column, table.columns - 2))
                    }
                )
            }
            // Removing the whole table is left to the owner's callback.
            DropdownMenuItem(
                text = { Text("Удалить таблицу целиком") },
                onClick = {
                    open = false
                    onRemoveAll()
                }
            )
        }
    }
}

// Описание поля ввода сообщения для доступности.
private fun SemanticsPropertyReceiver.composerTextAreaSemantics() {
    // Gives the composer field a fixed accessibility label.
    contentDescription = "Сообщение"
}

/**
 * Оформление поля ввода: плейсхолдер показывается поверх поля, пока текст пуст.
 */
private fun composerTextAreaDecorationBox(
    value: TextFieldValue,
    placeholder: String,
): @Composable (inner: @Composable () -> Unit) -> Unit = { inner ->
    Box(Modifier) {
        // The placeholder is drawn before the field, so the field and its caret sit on top. It
        // shows only while the text is empty.
        if (value.text.isEmpty()) AppText(
            placeholder,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textStyle = MaterialTheme.typography.bodyLarge,
        )
        // The field itself is always drawn, whether or not the placeholder is showing.
        inner()
    }
}

/**
 * One prose part's field. It shows the part's slice of the full value and writes edits back
 * through withText. Up or Down on the field's first or last line hands focus to the table above or
 * below through that table's door.
 */
@Composable
private fun composerTextAreaItem(
    value: TextFieldValue,
    part: FieldPart,
    requestInputFocus: Boolean,
    textFocus: HashMap<Int, FocusRequester>,
    index: Int,
    onKey: (KeyEvent) -> Boolean,
    doors: HashMap<Int, TableDoor>,
    transformation: VisualTransformation,
    layouts: HashMap<Int, TextLayoutResult>,
    onValueChange: (TextFieldValue) -> Unit,
    textStyle: TextStyle,
    focusText: MutableState<TextFieldValue>,
) {
    // Non-text parts must not reach this function, because the cast fails for them.
    val shown = ComposerTables.sub(value, part as FieldPart.Text)
    // Takes focus only when focus is requested and the full value's caret lies within this part,
    // ends included.
    LaunchedEffect(requestInputFocus) {
        if (requestInputFocus && value.selection.start in part.start..part.end) {
            runCatching { textFocus[index]?.requestFocus() }
        }
    }
    // Every edit passes through changeText with the full value rebuilt from this part's new text.
    AppBasicTextField(
        value = shown,
        onValueChange = { next ->
            changeText(value, onValueChange, focusText, ComposerTables.withText(value, part as FieldPart.Text, next))
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .focusRequester(textFocus.getOrPut(index) { FocusRequester() })
            .onPreviewKeyEvent { event ->
                if (onKey(event)) return@onPreviewKeyEvent true
                // Only key-down Up and Down are candidates. Anything else, or a key onKey already
                // handled, goes on to the field.
                val up = when {
                    event.type != KeyEventType.KeyDown -> return@onPreviewKeyEvent false
                    event.key == Key.DirectionUp -> true
                    event.key == Key.DirectionDown -> false
                    else -> return@onPreviewKeyEvent false
                }
                // Part indexes alternate, so a table above or below sits at index ∓1. Without a
                // door there, the arrow is left to the field.
                val door = doors[if (up) index - 1 else index + 1] ?: return@onPreviewKeyEvent false
                // The field's last text layout is needed to tell which line the caret is on.
                val layout = layouts[index] ?: return@onPreviewKeyEvent false
                // The layout is made on transformed text, so the caret offset is mapped through
                // the same visual transformation first.
                val caret = transformation.filter(shown.annotatedString).offsetMapping
                    .originalToTransformed(shown.selection.end)
                // The first line is 0 and the last is lineCount - 1. door.enter receives true when
                // entering from above.
                val line = layout.getLineForOffset(caret)
                // Only hand the arrow to the neighbouring table from the first or last line.
                (if (up) line == 0 else line == layout.lineCount - 1) && door.enter(!up)
            }
            .semantics {
                // The first field is labelled as the message, and the others as its continuation.
                contentDescription = if (index == 0) "Сообщение" else "Сообщение, продолжение"
            },
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        visualTransformation = transformation,
        onTextLayout = { layout -> layouts[index] = layout },
    )
}

/**
 * Writes an edited grid back into the full value at that table part's span.
 */
private fun composerTextAreaTableChange(
    onValueChange: (TextFieldValue) -> Unit,
    value: TextFieldValue,
    part: FieldPart,
    table: MdTable,
) {
    // withTable also places the caret on the line after the table.
    onValueChange(ComposerTables.withTable(value, part as FieldPart.Table, table))
}

/**
 * Moves focus from the part at index to the prose part above or below it. Returns false when there
 * is no prose part there or its requester is missing.
 */
private fun composerTextAreaMove(
    index: Int,
    parts: List<FieldPart>,
    textFocus: HashMap<Int, FocusRequester>,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    columnScope: ColumnScope,
    focusText: MutableState<TextFieldValue>,
    up: Boolean,
): Boolean {
    // Up targets the previous part, and down targets the next one.
    val next = if (up) index - 1 else index + 1
    // Tables are not targets here; only a Text part counts as a neighbour.
    val neighbour = parts.getOrNull(next) as? FieldPart.Text
    val nextFocus = textFocus[next]
    return when {
        // Going up from the first part adds a newline at the very start and puts the caret there,
        // which creates an empty line above.
        up && index == 0 -> {
            val padded = TextFieldValue("\n" + value.text, TextRange(0))
            setFocusText(focusText, padded)
            onValueChange(padded)
            true
        }
        // Without a prose neighbour and a registered requester, the move does not happen.
        neighbour == null || nextFocus == null -> false
        else -> {
            // Put the caret on that neighbour's edge nearest the part being left.
            onValueChange(value.copy(selection = TextRange(if (up) neighbour.end else neighbour.start)))
            // A failed focus request is absorbed, and the move still reports true.
            columnScope.runCatching { nextFocus.requestFocus() }
            true
        }
    }
}

/**
 * Enters the grid from the text just above (at the header row) or just below (at the last
 * row). Returns whether the move took place.
 */
private fun tableGridFromAbove(
    table: MdTable,
    layout: GridLayout,
    requesters: HashMap<Pair<Int, Int>, FocusRequester>,
    caretAt: MutableState<Pair<Long, Long>?>,
    fromAbove: Boolean,
): Boolean = tableGridGoTo(layout, requesters, caretAt, if (fromAbove) -1 else table.rows.size - 1, 0)

/**
 * Points the cursor keys at (r, c). For the header, r = -1 finds no row id and leaves the row key
 * null. c must be a valid column index.
 */
private fun tableGridSelectKeys(
    layout: GridLayout,
    r: Int,
    c: Int,
    rowKey: MutableState<Long?>,
    columnKey: MutableState<Long?>,
) {
    setRowKey(rowKey, layout.rows.getOrNull(r))
    setColumnKey(columnKey, layout.columns[c])
}

/**
 * Writes a cell's new text into the table.
 */
private fun tableGridCellChanged(onChange: (MdTable) -> Unit, table: MdTable, r: Int, c: Int, text: String) {
    // Reports the table with one cell's text replaced.
    onChange(table.withCell(r, c, text))
}

/**
 * Pastes a block of cells starting at (r, c) and refits the layout to the resulting table.
 */
private fun tableGridPaste(
    table: MdTable,
    r: Int,
    c: Int,
    layout: GridLayout,
    onChange: (MdTable) -> Unit,
    stored: MutableState<GridLayout>,
    rowKey: MutableState<Long?>,
    columnKey: MutableState<Long?>,
    focusAt: MutableState<Pair<MdTable, Pair<Int, Int>>?>,
    cells: List<String>,
) {
    // The grown table comes from pasting the cells at (r, c). Its layout is refitted to the new
    // size, and no focus target is set.
    val grown = table.pasted(r, c, cells)
    tableGridChange(layout, table, onChange, stored, rowKey, columnKey, focusAt, grown, layout.fit(grown.rows.size, grown.columns), null)
}

// Up/down moves between rows; past the header or the last row the arrow leaves the
// table through onLeave.
private fun tableGridMove(
    r: Int,
    table: MdTable,
    c: Int,
    onLeave: (Boolean) -> Boolean,
    layout: GridLayout,
    requesters: HashMap<Pair<Int, Int>, FocusRequester>,
    caretAt: MutableState<Pair<Long, Long>?>,
    up: Boolean,
): Boolean {
    // Targets from -1 (the header) to the last body row stay in the grid, and anything past them
    // goes to onLeave.
    val target = if (up) r - 1 else r + 1
    return if (target in -1..table.rows.size - 1) {
        tableGridGoTo(layout, requesters, caretAt, target, c)
    } else {
        onLeave(up)
    }
}

/**
 * Resizes column `c` by a drag of `by` pixels. Only that column's width is written; it starts
 * from the stored width or, when there is none, from the measured width in `own`.
 */
private fun tableGridDrag(
    table: MdTable,
    c: Int,
    own: List<Dp>,
    density: Density,
    stored: MutableState<GridLayout>,
    by: Float,
) {
    // Starts from the stored layout fitted to the table, so a drag always resizes the current
    // column set.
    val layout = storedLayout(stored).fit(table.rows.size, table.columns)
    // Without a dragged width, the column's measured width is the starting point.
    val now = layout.widths[c] ?: own[c]
    with(density) {
        setStoredLayout(stored, layout.withWidth(c, ColumnWidths.dragged(now, by.toDp())))
    }
}

/**
 * Clearing a dragged width returns the column to its measured width, since the grid uses a stored
 * width only when one is set.
 */
private fun tableGridClearWidth(layout: GridLayout, c: Int, stored: MutableState<GridLayout>) {
    setStoredLayout(stored, layout.withWidth(c, null))
}

/**
 * Adds a column after column `c`, with a matching slot in the layout.
 */
private fun tableGridAddColumn(
    table: MdTable,
    c: Int,
    layout: GridLayout,
    onChange: (MdTable) -> Unit,
    stored: MutableState<GridLayout>,
    rowKey: MutableState<Long?>,
    columnKey: MutableState<Long?>,
    focusAt: MutableState<Pair<MdTable, Pair<Int, Int>>?>,
) {
    // The new column goes after c, and the layout gets a matching slot at c + 1.
    tableGridChange(layout, table, onChange, stored, rowKey, columnKey, focusAt, table.addColumn(c), layout.withColumn(c + 1), null)
}

/**
 * The menu closes before the table is removed.
 */
private fun tableMenuRemove(onRemove: () -> Unit, open: MutableState<Boolean>) {
    setTableMenuOpen(open, false)
    onRemove()
}

// The layout drops the same column as the data.
private fun tableMenuRemoveColumn(
    change: (MdTable, GridLayout, Pair<Long, Long>?) -> Unit,
    table: MdTable,
    column: Int,
    layout: GridLayout,
    open: MutableState<Boolean>,
) {
    // Closes the menu, then removes the column from both the table and the layout with no focus
    // target.
    setTableMenuOpen(open, false)
    change(table.removeColumn(column), layout.withoutColumn(column), null)
}

private fun tableMenuRemoveRow(
    change: (MdTable, GridLayout, Pair<Long, Long>?) -> Unit,
    table: MdTable,
    row: Int,
    layout: GridLayout,
    open: MutableState<Boolean>,
) {
    // Closes the menu, then removes the row from both the table and the layout with no focus
    // target.
    setTableMenuOpen(open, false)
    change(table.removeRow(row), layout.withoutRow(row), null)
}

// --- Контекстное меню одной ячейки: таблица / столбец / строка ---

// change получает новую таблицу, новую раскладку сетки и ячейку для фокуса (или null).
@Composable
private fun TableMenu(
    name: String,
    table: MdTable,
    row: Int,
    column: Int,
    change: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit,
    onRemove: () -> Unit,
    openState: MutableState<Boolean>,
) {
    // The menu shows three pages: the table page, a page for the cursor's column, and a page for
    // its row. The page state sits outside the dropdown, so dismissing the menu leaves it on its
    // current page.
    val pageState = remember { mutableStateOf(MenuPage.Table) }
    // The layout here is built from the table's column widths and its row sizes, not taken from a
    // grid's stored layout.
    val widths = table.columnWidths()
    val layout = GridLayout(widths, table.rows.map { it.size })

    // Dismissing only closes the menu.
    DropdownMenu(expanded = openState.value, onDismissRequest = { openState.value = false }) {
        when (pageState.value) {
            MenuPage.Table -> {
                // Page links open a page without closing the menu. The row page is offered only
                // when a body row has the cursor.
                tableMenuPageItem(pageState, "Столбец «$name»", MenuPage.Column)
                if (row >= 0) tableMenuPageItem(pageState, "Строка ${row + 1}", MenuPage.Row)
                if (table.columns > 1) {
                    // Even widths make sense only with more than one column. The table itself
                    // stays unchanged.
                    tableMenuItem(openState, "Одинаковая ширина столбцов") {
                        change(table, layout.even(widths), null)
                    }
                }
                HorizontalDivider()
                DropdownMenuItem(
                    { Text("Удалить таблицу") },
                    {
                        // The table is removed first, then the menu closes.
                        onRemove()
                        openState.value = false
                    },
                )
            }
            MenuPage.Column -> {
                tableMenuBack(pageState, "Столбец «$name»")
                // The current alignment gets a check mark among the three choices.
                val align = table.alignment(column)
                tableMenuItem(openState, "По левому краю", checked = align == CellAlign.Start) {
                    change(table.withAlignment(column, CellAlign.Start), layout, null)
                }
                tableMenuItem(openState, "По центру", checked = align == CellAlign.Center) {
                    change(table.withAlignment(column, CellAlign.Center), layout, null)
                }
                tableMenuItem(openState, "По правому краю", checked = align == CellAlign.End) {
                    change(table.withAlignment(column, CellAlign.End), layout, null)
                }
                HorizontalDivider()
                // Sorting needs at least two rows. The index order rebuilds the rows, and the
                // layout's row ids are reordered in the same way so they stay with their rows.
                tableMenuItem(openState, "Сортировать по возрастанию", enabled = table.rows.size > 1) {
                    val order = table.sortOrder(column, descending = false)
                    change(table.copy(rows = order.map { table.rows[it] }), layout.reorderedRows(order), null)
                }
                tableMenuItem(openState, "Сортировать по убыванию", enabled = table.rows.size > 1) {
                    val order = table.sortOrder(column, descending = true)
                    change(table.copy(rows = order.map { table.rows[it] }), layout.reorderedRows(order), null)
                }
                HorizontalDivider()
                // addColumn(column - 1) inserts before column, so the new column takes that index
                // and its header cell is focused. For column 0 this is addColumn(-1).
                tableMenuItem(openState, "Вставить столбец слева") {
                    change(table.addColumn(column - 1), layout.withColumn(column), -1 to column)
                }
                // Inserts after column, and focus goes to the new column's header cell.
                tableMenuItem(openState, "Вставить столбец справа") {
                    change(table.addColumn(column), layout.withColumn(column + 1), -1 to column + 1)
                }
                if (column > 0) {
                    tableMenuItem(openState, "Переместить влево") {
                        // The layout's column ids move with the data, and focus follows the moved
                        // column.
                        change(table.moveColumn(column, column - 1), layout.movedColumn(column, column - 1), row to column - 1)
                    }
                }
                if (column < table.columns - 1) {
                    tableMenuItem(openState, "Переместить вправо") {
                        // The same as moving left, one place to the right.
                        change(table.moveColumn(column, column + 1), layout.movedColumn(column, column + 1), row to column + 1)
                    }
                }
                // Удалить единственный столбец нельзя.
                if (table.columns > 1) {
                    HorizontalDivider()
                    DropdownMenuItem(
                        { Text("Удалить столбец") },
                        {
                            // Deletes the column from the table and the layout, then closes the
                            // menu.
                            change(table.deleteColumn(column), layout.withoutColumn(column), null)
                            openState.value = false
                        },
                    )
                }
            }
            MenuPage.Row -> {
                tableMenuBack(pageState, "Строка ${row + 1}")
                // addRow(row - 1) inserts above, so the new row takes index row, and the cursor's
                // column in that row is focused.
                tableMenuItem(openState, "Вставить строку выше") {
                    change(table.addRow(row - 1), layout.withRow(row), row to column)
                }
                tableMenuItem(openState, "Вставить строку ниже") {
                    // Inserts below, and focus goes to the new row at row + 1.
                    change(table.addRow(row), layout.withRow(row + 1), row + 1 to column)
                }
                if (row > 0) {
                    tableMenuItem(openState, "Переместить вверх") {
                        // The row's id moves with it, and focus follows to row - 1.
                        change(table.moveRow(row, row - 1), layout.movedRow(row, row - 1), row - 1 to column)
                    }
                }
                if (row < table.rows.size - 1) {
                    tableMenuItem(openState, "Переместить вниз") {
                        // The same as moving up, one place down.
                        change(table.moveRow(row, row + 1), layout.movedRow(row, row + 1), row + 1 to column)
                    }
                }
                HorizontalDivider()
                DropdownMenuItem(
                    { Text("Удалить строку") },
                    {
                        // Deletes the row from the table and the layout, then closes the menu.
                        change(table.deleteRow(row), layout.withoutRow(row), null)
                        openState.value = false
                    },
                )
            }
        }
    }
}

// Пункт меню, выполняющий действие и закрывающий меню.
@Composable
private fun tableMenuItem(
    openState: MutableState<Boolean>,
    label: String,
    enabled: Boolean = true,
    checked: Boolean = false,
    action: () -> Unit,
) {
    // Every item closes the menu before running its action. A checked item shows a check mark in
    // front.
    DropdownMenuItem(
        { Text(label) },
        {
            openState.value = false
            action()
        },
        leadingIcon = if (checked) ({ Text("✓") }) else null,
        enabled = enabled,
    )
}

@Composable
private fun tableMenuPageItem(pageState: MutableState<MenuPage>, label: String, to: MenuPage) {
    // Switches the page and keeps the menu open.
    DropdownMenuItem({ Text(label) }, { pageState.value = to })
}

@Composable
private fun tableMenuBack(pageState: MutableState<MenuPage>, label: String) {
    // Returns to the table page.
    DropdownMenuItem(
        { Text(label) },
        { pageState.value = MenuPage.Table },
    )
}

/**
 * Plain read and write access to the focus text held in the given state.
 */
private fun composerTextAreaFocusText(focusTextDelegate: MutableState<TextFieldValue?>): TextFieldValue? { return focusTextDelegate.value }

private fun setComposerTextAreaFocusText(focusTextDelegate: MutableState<TextFieldValue?>, value: TextFieldValue?) { focusTextDelegate.value = value }

// The text area's value change: a paste that ComposerTables turns into a table replaces [next].
// The focus text keeps the upgraded value, which is null when there was no table.
private fun composerTextAreaChange(current: TextFieldValue, onValueChange: (TextFieldValue) -> Unit, focusTextDelegate: MutableState<TextFieldValue?>, next: TextFieldValue) {
    // pastedTable gives null when the paste holds no table. next is then passed on unchanged, and
    // the focus text is set to null.
    val upgraded = ComposerTables.pastedTable(current, next)
    setComposerTextAreaFocusText(focusTextDelegate, upgraded)
    onValueChange(upgraded ?: next)
}

/**
 * Plain read and write helpers for the grid's state holders, used by the functions below.
 */
private fun tableGridStored(storedDelegate: MutableState<GridLayout>): GridLayout { return storedDelegate.value }

private fun setTableGridStored(storedDelegate: MutableState<GridLayout>, layout: GridLayout) { storedDelegate.value = layout }

private fun tableGridRowKey(rowKeyDelegate: MutableState<Long?>): Long? { return rowKeyDelegate.value }

private fun setTableGridRowKey(rowKeyDelegate: MutableState<Long?>, value: Long?) { rowKeyDelegate.value = value }

private fun tableGridColumnKey(columnKeyDelegate: MutableState<Long?>): Long? { return columnKeyDelegate.value }

private fun setTableGridColumnKey(columnKeyDelegate: MutableState<Long?>, value: Long?) { columnKeyDelegate.value = value }

private fun tableGridFocusAt(focusAtDelegate: MutableState<Pair<MdTable, Pair<Int, Int>>?>): Pair<MdTable, Pair<Int, Int>>? { return focusAtDelegate.value }

private fun setTableGridFocusAt(focusAtDelegate: MutableState<Pair<MdTable, Pair<Int, Int>>?>, pair: Pair<MdTable, Pair<Int, Int>>) { focusAtDelegate.value = pair }

private fun tableGridCaretAt(caretAtDelegate: MutableState<Pair<Long, Long>?>): Pair<Long, Long>? { return caretAtDelegate.value }

private fun setTableGridCaretAt(caretAtDelegate: MutableState<Pair<Long, Long>?>, pair: Pair<Long, Long>) { caretAtDelegate.value = pair }

// The row key at index [r] of [layout], or -1 for a negative index.
private fun tableGridRowKeyAt(layout: GridLayout, r: Int): Long { return if (r < 0) -1L else layout.rows[r] }

// Records the caret target and tries to focus the cell at ([r], [c]); false when no requester is
// registered for it or requesting focus throws.
private fun tableGridGoTo(layout: GridLayout, requesters: HashMap<Pair<Int, Int>, FocusRequester>, caretAtDelegate: MutableState<Pair<Long, Long>?>, r: Int, c: Int): Boolean {
    // The caret target is recorded even when no requester exists for (r, c), so the cell can take
    // the caret once it appears.
    setTableGridCaretAt(caretAtDelegate, tableGridRowKeyAt(layout, r) to layout.columns[c])
    val requester = requesters[r to c]
    // Reports true only when a requester exists and its focus request does not throw.
    return if (requester != null) runCatching { requester.requestFocus() }.isSuccess else false
}

// Stores the new layout, remembers where focus should land and reports a changed table.
private fun tableGridChange(layout: GridLayout, table: MdTable, onChange: (MdTable) -> Unit, storedDelegate: MutableState<GridLayout>, rowKeyDelegate: MutableState<Long?>, columnKeyDelegate: MutableState<Long?>, focusAtDelegate: MutableState<Pair<MdTable, Pair<Int, Int>>?>, next: MdTable, target: GridLayout, focusTarget: Pair<Int, Int>?) {
    // The layout is stored first. When a focus target is given, the row key comes from
    // target.rows.getOrNull, which is null for the header or any index outside the target layout.
    setTableGridStored(storedDelegate, target)
    if (focusTarget != null) { setTableGridRowKey(rowKeyDelegate, target.rows.getOrNull(focusTarget.first)); setTableGridColumnKey(columnKeyDelegate, target.columns.getOrNull(focusTarget.second)); setTableGridFocusAt(focusAtDelegate, next to focusTarget) }
    // onChange is skipped when the table is unchanged, as with a layout-only edit.
    if (next != table) onChange(next)
}

/**
 * Content of a fixed-width table cell: a text field that shows [shown], moves focus on to the next
 * cell on Enter, hands pasted grids to [onPasteCells] and reports edited text to [onChange].
 */
@Composable
private fun tableCellContent(
    text: String,
    header: Boolean,
    align: CellAlign?,
    onChange: (String) -> Unit,
    focus: FocusManager,
    modifier: Modifier,
    width: Dp,
    onFocus: () -> Unit,
    onKey: (KeyEvent) -> Boolean,
    shown: TextFieldValue,
    laidOut: Array<TextLayoutResult?>,
    onArrow: (FocusDirection) -> Unit,
    onPasteCells: (List<List<String>>) -> Unit,
    localState: MutableState<TextFieldValue>,
    focusedState: MutableState<Boolean>,
) {
    // local and focused are the caller's state, read and written here through delegates.
    var local by localState
    var focused by focusedState
    val color = MaterialTheme.colorScheme.onSurface
    // Header cells are semibold. A null alignment falls back to Start, like CellAlign.Start.
    val style =
        MaterialTheme.typography.bodyMedium.copy(
            color = color,
            fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = when (align) {
                CellAlign.Center -> TextAlign.Center
                CellAlign.End -> TextAlign.End
                else -> TextAlign.Start
            },
        )
    val cursor = SolidColor(MaterialTheme.colorScheme.primary)
    // The keyboard shows a Next action, which moves focus to the following cell.
    val options =
        KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            imeAction = ImeAction.Next,
        )
    val actions =
        KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Next) })
    // Value changes are handled in order. A paste that forms a grid keeps only its first cell,
    // trimmed, and hands the grid to onPasteCells. Otherwise a typed Enter moves focus on. Any
    // other edit has its line breaks and tabs turned into spaces and is kept locally, and it is
    // reported only when its trimmed text differs from text: with text "a", typing "a " is kept
    // but not reported.
    AppBasicTextField(
        modifier =
            modifier
                .width(width)
                .fillMaxHeight()
                .background(
                    if (header) {
                        MaterialTheme.colorScheme.surfaceContainerHighest
                    } else {
                        MaterialTheme.colorScheme.surfaceContainerHigh
                    },
                )
                .padding(horizontal = CellPadding, vertical = 8.dp)
                .onFocusChanged {
                    focused = it.isFocused
                    if (it.isFocused) onFocus()
                }
                .onPreviewKeyEvent(TableCellKeyHandler(onKey, shown, laidOut, onArrow))
                .semantics {
                    contentDescription = if (header) "Заголовок столбца" else "Ячейка таблицы"
                },
        value = shown,
        onValueChange = { v ->
            val p = ComposerTables.pastedGrid(shown, v)
            if (p != null) {
                // The first cell of the pasted grid stays in this cell, with the caret at its end.
                val head = p[0][0].trim()
                local =
                    TextFieldValue(
                        text = head,
                        selection = TextRange(head.length),
                    )
                onPasteCells(p)
                return@AppBasicTextField
            }
            // An Enter typed into the cell moves focus to the next cell instead of inserting a newline.
            if (v.text == shown.text.substring(0, shown.selection.min) + "\n" + shown.text.substring(shown.selection.max)) {
                // Focus moves on only while this field is focused, and the flag is cleared first.
                if (focused) {
                    focused = false
                    focus.moveFocus(FocusDirection.Next)
                }
                return@AppBasicTextField
            }
            val cleaned = v.copy(text = v.text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' '))
            local = cleaned
            if (cleaned.text.trim() != text) onChange(cleaned.text)
        },
        textStyle = style,
        cursorBrush = cursor,
        keyboardOptions = options,
        keyboardActions = actions,
        onTextLayout = { laidOut[0] = it },
    )
}

@Composable
private fun tableMenuItemText(label: String) {
    // A menu item's label in the app's text style.
    AppText(text = label)
}

// Closes the menu before running the chosen action.
private fun tableMenuItemClick(action: () -> Unit, openState: MutableState<Boolean>) {
    // Closing comes first, so the action runs with the menu already closed.
    openState.value = false
    action()
}

@Composable
private fun tableMenuPageItemText(label: String) {
    AppText(text = label)
}

private fun tableMenuPageItemClick(to: MenuPage, pageState: MutableState<MenuPage>) {
    // Moves to the chosen page.
    pageState.value = to
}

@Composable
private fun tableMenuBackText(label: String) {
    // The back item's label is semibold.
    AppText(
        text = label,
        fontWeight = FontWeight.SemiBold,
    )
}

// Caches a linked value or the error raised while linking it, one per cell.
internal class CallSiteLinkage private constructor(
    private val value: Any?,
    private val error: LinkageError?,
) {
    /**
     * A stored linkage error is thrown again on every call, so a failed link fails the same way
     * each time.
     */
    fun get(): Any? {
        error?.let { throw it }
        return value
    }

    companion object {
        /**
         * Two cells: 0 holds the type switch call site and 1 holds the bootstrap method handle.
         */
        val cells = AtomicReferenceArray<CallSiteLinkage?>(2)

        /**
         * compareAndSet stores only the first result. If another thread stored first, its value is
         * what every caller gets back.
         */
        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
            cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
            return cells[cell]!!
        }

        /**
         * Calls the bootstrap with (lookup, name, type, labels...). arguments[2] is the expected
         * call type, so the result must be a CallSite whose target has exactly that type.
         */
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            val made = bootstrap.invokeWithArguments(*arguments)
            if (made !is CallSite) throw ClassCastException()
            if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
            made
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }

        /**
         * The bootstrap must take at least two parameters, with a Lookup first. Its result then
         * goes through an identity handle of the class in arguments[2], which converts the value
         * to that type.
         */
        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                throw BootstrapMethodError()
            }
            MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }

        /**
         * A reflective failure whose cause is already a LinkageError returns that cause. Otherwise
         * it becomes the matching LinkageError subtype, with the original cause attached.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError {
            val cause = thrown.cause
            if (cause is LinkageError) return cause
            val error = when (thrown) {
                is IllegalAccessException -> IllegalAccessError(thrown.message)
                is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                else -> IncompatibleClassChangeError(thrown.message)
            }
            return error.also { it.initCause(cause ?: thrown) }
        }

        /**
         * Rethrows any throwable without a checked-exception declaration. The declared
         * RuntimeException return lets callers write throw pass(...).
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(thrown: Throwable): RuntimeException = throw thrown as T
    }
}

// Type switch over FieldPart.Text and FieldPart.Table, linked on first use.
private fun typeSwitchSite(subject: Any?, restart: Int): Int {
    // On first use, the call site is linked with Text and Table as the labels. A linkage error is
    // cached too, so later calls rethrow it.
    val linked = CallSiteLinkage.cells[0] ?: try {
        CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", typeSwitchType(), FieldPart.Text::class.java, FieldPart.Table::class.java), null)
    } catch (error: LinkageError) {
        CallSiteLinkage.keep(0, null, error)
    }
    // typeSwitch returns the index of the first label, at or after restart, that the subject is an
    // instance of: 0 for Text and 1 for Table. It returns 2 when neither matches and -1 for null.
    try { return (linked.get() as CallSite).target.invokeExact(subject, restart) as Int } catch (thrown: Throwable) { throw CallSiteLinkage.pass<Throwable>(thrown) }
}

/**
 * Cell 1 caches SwitchBootstraps.typeSwitch as a static method handle, or the error from looking
 * it up.
 */
private fun bootstrapHandle(): MethodHandle {
    val linked = CallSiteLinkage.cells[1] ?: try {
        CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", bootstrapType()), null)
    } catch (error: ReflectiveOperationException) {
        CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
    } catch (error: LinkageError) {
        CallSiteLinkage.keep(1, null, error)
    }
    // Throws the cached error when the lookup failed.
    return linked.get() as MethodHandle
}

/**
 * The bootstrap's own signature: (Lookup, String, MethodType, Object[]) returning a CallSite.
 */
private fun bootstrapType(): MethodType = MethodType.methodType(
    CallSite::class.java,
    arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java, Array<Any>::class.java),
)

/**
 * The call site's signature: an Object subject and an int restart index, returning an int.
 */
private fun typeSwitchType(): MethodType = MethodType.methodType(
    Int::class.javaPrimitiveType!!,
    arrayOf(Any::class.java, Int::class.javaPrimitiveType!!),
)
