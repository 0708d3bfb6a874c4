package com.zenmerex.app.ui.chat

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
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.sideways
import kotlin.math.min

private val CellGap = 1.dp
private val CellPadding = 8.dp
private val EdgeTouch = 16.dp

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
    val body = MaterialTheme.typography.bodyMedium
    // Each mirrored line gets the field's line height so it sits under the matching line of the
    // transparent text.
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
        Column {
            // Each mirrored line is cut to one line, and empty lines are not shown.
            lines.forEach { Text(text = it, style = body, modifier = Modifier.height(line), maxLines = 1) }
        }
        val state =
            remember(text) {
                // The field state is rebuilt whenever the text parameter changes, and the caret is
                // put at the end of the text.
                TextFieldState(
                    text,
                    TextRange(text.length)
                )
            }
        // snapshotFlow emits the current text at once, so onText also runs with the unchanged text
        // every time the state is recreated.
        LaunchedEffect(state) {
            snapshotFlow { state.text.toString() }.collect { onText(it) }
        }
        val focused = remember { mutableStateOf(false) }
        val caret = remember { FocusRequester() }
        // requestFocus throws while the requester is not yet attached, hence runCatching. The
        // effect reruns only when caretHere flips, which is why onCaret clears the parent's
        // caretAt once the field has focus.
        LaunchedEffect(caretHere) { if (caretHere) runCatching { caret.requestFocus() } }
        BasicTextField(
            state = state,
            modifier =
                Modifier
                    .matchParentSize()
                    .focusRequester(caret)
                    .then(if (focusFirst) Modifier.focusRequester(remember { FocusRequester() }) else Modifier)
                    .onFocusChanged {
                        focused.value = it.isFocused
                        // Clearing caretAt in the parent lets the same cell be targeted again
                        // later.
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
    val focus = LocalFocusManager.current
    val density =
        LocalDensity.current

    // Строки и столбцы адресуются стабильными id, а не позицией.
    var stored by remember { mutableStateOf(GridLayout.of(table.rows.size, table.columns)) }
    // This is fitted on every composition because the table's size can change without passing
    // through change. The fitted value is written back only by change or by a drag.
    val layout = stored.fit(table.rows.size, table.columns)

    // The header sits at index -1 and always uses key -1.
    fun rowKeyAt(layout: GridLayout, r: Int): Long = if (r < 0) -1L else layout.rows[r]

    // Строка и столбец под курсором, по id.
    var rowKey by remember { mutableStateOf<Long?>(null) }
    var columnKey by remember { mutableStateOf<Long?>(null) }
    // -1 means the header or no caret, since the header's key -1 is not in layout.rows. A column
    // id that no longer exists falls back to column 0.
    val row = rowKey?.let { layout.rows.indexOf(it) } ?: -1
    val column = columnKey?.let { layout.columns.indexOf(it).takeIf { i -> i >= 0 } ?: 0 } ?: 0

    // Requesters are keyed by position, not by id, so after an insert a pair points at whatever
    // cell now sits there. Entries are never removed.
    val requesters = remember { HashMap<Pair<Int, Int>, FocusRequester>() }
    // Куда поставить фокус после правки; срабатывает, только пока таблица та же.
    var focusAt by
        remember { mutableStateOf(if (focusFirst) table to (-1 to 0) else null as Pair<MdTable, Pair<Int, Int>>?) }
    // The request waits until the parent passes back an equal table, because the requester for a
    // newly added cell exists only after that recomposition. A different table leaves the request
    // pending.
    LaunchedEffect(focusAt, table) {
        val pending = focusAt ?: return@LaunchedEffect
        if (pending.first != table) return@LaunchedEffect
        runCatching { requesters[pending.second]?.requestFocus() }
        focusAt = null
    }

    fun change(next: MdTable, nextLayout: GridLayout, at: Pair<Int, Int>? = null) {
        // The layout is stored before onChange so the ids already match when the new table comes
        // back. A negative row index means the header, which has no row id.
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
    SideEffect {
        // This is reassigned on every composition so the lambda reads the current table and
        // layout. With no body rows, entering from below lands on the last header cell (r = -1).
        // It returns false when that cell has no requester.
        door.enter = { fromStart ->
            // Вход сверху ведёт в первую ячейку заголовка, снизу — в последнюю ячейку.
            val r = if (fromStart) -1 else table.rows.lastIndex
            val c = if (fromStart) 0 else table.columns - 1
            caretAt = rowKeyAt(layout, r) to layout.columns[c]
            requesters[r to c]?.requestFocus() ?: false
        }
    }

    val body = MaterialTheme.typography.bodyMedium
    val header = body.copy(fontWeight = FontWeight.SemiBold)
    val measure = rememberTextMeasurer()
    // This caps a column's own width at 60% of the window, kept between ColumnWidths.least and
    // ColumnWidths.ownMost. A 400dp window gives 240dp before those bounds apply. A zero window
    // width falls back to ColumnWidths.ownMost.
    val ownMost: Dp =
        with(density) { LocalWindowInfo.current.containerSize.width.toDp() }
            .let { screen ->
                if (screen > 0.dp) {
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
                                // Blank text counts as zero width, so it never widens the column
                                // past ColumnWidths.least.
                                0
                            } else {
                                // Text is measured on one line without wrapping. At density 2, a
                                // 100px text gives 50dp + 2×8dp + 2dp = 68dp before clamping.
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

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        // The 1dp gaps between cells let this outlineVariant background show through as grid
        // lines, and the clip rounds the outer corners.
        Box(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.outlineVariant)
                    .sideways(rememberScrollState(), false)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(CellGap)) {
                for (r in -1..table.rows.lastIndex) {
                    // Keyed by row id so a row's field state and focus move with it when rows are
                    // inserted above.
                    key(if (r < 0) -1L else layout.rows[r]) {
                        Row(
                            modifier =
                                Modifier.height(
                                    IntrinsicSize.Min
                                ),
                            horizontalArrangement = Arrangement.spacedBy(CellGap)
                        ) {
                            for (c in 0..table.columns - 1) {
                                key(layout.columns[c]) {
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
                                                // Leaving above the header or below the last row is
                                                // passed to the owner, and its result is returned
                                                // unchanged.
                                                onLeave(forward)
                                            } else {
                                                caretAt = rowKeyAt(layout, next) to layout.columns[c]
                                                // This returns false when the neighbouring cell has
                                                // no requester yet.
                                                requesters[next to c]?.requestFocus() ?: false
                                            }
                                        },
                                        onKey = keys@{ event ->
                                            if (event.type != KeyEventType.KeyDown) return@keys false
                                            // Branch order matters: Ctrl/Cmd+Enter and Tab in the
                                            // last cell must be tested before the plain Enter/Tab
                                            // branch, which would otherwise take them.
                                            when {
                                                // Ctrl/Cmd+Enter отправляет сообщение.
                                                event.key == Key.Enter &&
                                                    (event.isCtrlPressed || event.isMetaPressed) -> {
                                                    onSend()
                                                    true
                                                }

                                                // Tab в последней ячейке добавляет строку.
                                                event.key == Key.Tab &&
                                                    !event.isShiftPressed &&
                                                    r == table.rows.size - 1 &&
                                                    c == table.columns - 1 -> {
                                                    // With no body rows the header has r = -1 =
                                                    // rows.size - 1, so Tab in the last header cell also
                                                    // adds a row. The caret goes to the first cell of
                                                    // the new row.
                                                    change(table.addRow(), layout.withRow(table.rows.size), table.rows.size to 0)
                                                    true
                                                }
                                                // Hardware Enter and Tab are caught here in the
                                                // preview pass, before the text field inside the
                                                // cell sees them, so a plain Enter moves focus
                                                // instead of breaking the line.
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
                var edge = 0.dp
                widths.forEachIndexed { index, width ->
                    edge += width + if (index > 0) CellGap else 0.dp
                    // Ручка стоит посередине зазора, у последнего столбца — у правого края.
                    val last = index == widths.lastIndex
                    ColumnEdge(
                        edge = if (last) edge - EdgeTouch else edge + CellGap / 2 - EdgeTouch / 2,
                        alignment = if (last) Alignment.CenterEnd else Alignment.Center,
                        label = "Ширина столбца " + (index + 1),
                        onResize =
                            remember(table, index, own, density) {
                                { delta: Float ->
                                    val fitted = stored.fit(table.rows.size, table.columns)
                                    // The lambda re-reads stored instead of using layout because
                                    // several drag deltas can arrive before the next composition,
                                    // and each must add to the width left by the previous one. For
                                    // example, 120dp plus deltas of 10dp and 6dp gives 136dp.
                                    val from = fitted.widths[index] ?: own[index]
                                    stored = fitted.widen(index, own, from + with(density) { delta.toDp() })
                                }
                            },
                        onDragEnd = remember(layout, index) { { stored = layout.shrink(index) } }
                    )
                }
            }
        }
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
            // With no caret, column is 0, so the new column goes after the first one. The caret
            // does not move.
            TextButton(onClick = { change(table.addColumn(column), layout.withColumn(column + 1)) }) { Text("Столбец") }
            Spacer(Modifier.weight(1f))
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
    var dragging by remember { mutableStateOf(false) }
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
                        contentDescription = label
                        role = Role.Button
                    }
                    .pointerInput(Unit) {
                        // A cancelled drag is handled like a finished one, so onDragEnd runs
                        // either way.
                        detectDragGestures(
                            onDragStart = { dragging = true },
                            onDragEnd = {
                                dragging = false
                                onDragEnd()
                            },
                            onDragCancel = {
                                dragging = false
                                onDragEnd()
                            }
                        ) { _, drag -> onResize(drag.x) }
                    }
        ) {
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
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text("···") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Only a body row can be removed. The caret moves to the row above, and from row 0 it
            // moves into the header.
            if (row >= 0) {
                DropdownMenuItem(
                    text = { Text("Удалить строку") },
                    onClick = {
                        open = false
                        onRemove(table.removeRow(row), layout.withoutRow(row), (row - 1) to column)
                    }
                )
            }
            // The last remaining column is never removed. After removal the caret keeps its index
            // or takes the new last column. With 3 columns, removing index 2 moves it to index 1.
            if (table.columns > 1) {
                DropdownMenuItem(
                    text = { Text("Удалить столбец") },
                    onClick = {
                        open = false
                        onRemove(table.removeColumn(column), layout.withoutColumn(column), row to min(column, table.columns - 2))
                    }
                )
            }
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
