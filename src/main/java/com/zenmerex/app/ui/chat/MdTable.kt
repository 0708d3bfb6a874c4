package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.text.TableText

data class MdTable(
    val header: List<String>,
    /** Сырые отрезки разделителя — хранятся, чтобы выравнивание не терялось. */
    val align: List<String>,
    val rows: List<List<String>>,
) {
    val columns: Int get() = header.size

    fun toMarkdown(): String = buildString {
        append(TableText.row(header)).append('\n')
        append(align.joinToString(" | ", prefix = "| ", postfix = " |"))
        for (row in rows) append('\n').append(TableText.row(row))
    }

    /**
     * Вставка прямоугольного куска с ячейки ([row], [column]); таблица при необходимости
     * расширяется новыми строками и столбцами.
     *
     * [cells] — `[строка][ячейка]`; [row] = -1 — шапка. Значения обрезаются по краям.
     */
    fun pasted(row: Int, column: Int, cells: List<List<String>>): MdTable {
        val top = row + 1
        // The cells list must be non-empty, since maxOf throws on an empty list.
        val width = maxOf(columns, column + cells.maxOf { it.size })
        // Index 0 is the header, which is why top is row + 1. Every row is padded to the new width
        // before any write.
        val all = (listOf(header) + rows).map { r -> r.toMutableList().apply { repeat(width - size) { add("") } } }
            .toMutableList()
        // This only adds rows when the pasted block reaches past the last row. A negative count
        // adds nothing.
        repeat(top + cells.size - all.size) { all += MutableList(width) { "" } }
        cells.forEachIndexed { i, r -> r.forEachIndexed { j, v -> all[top + i][column + j] = v.trim() } }
        // Новые столбцы получают разделитель без выравнивания.
        val alignNew = align + List(width - columns) { "---" }
        return MdTable(all[0], alignNew, all.drop(1))
    }

    fun withCell(row: Int, column: Int, text: String): MdTable =
        if (row < 0) copy(header = header.toMutableList().also { it[column] = text })
        else copy(rows = rows.mapIndexed { i, r ->
            if (i == row) r.toMutableList().also { it[column] = text } else r
        })

    /** Новая строка вставляется под [after]; по умолчанию — в конец. */
    fun addRow(after: Int = rows.size - 1): MdTable {
        val list = rows.toMutableList()
        // An after of -1 inserts at the top. The default appends, and also gives index 0 on an
        // empty table.
        list.add((after + 1).coerceIn(0, rows.size), MutableList(columns) { "" })
        return copy(rows = list)
    }

    fun removeRow(row: Int): MdTable =
        if (row !in rows.indices) this else copy(rows = rows.filterIndexed { i, _ -> i != row })

    /** Новый столбец вставляется правее [after]; по умолчанию — в самый конец. */
    fun addColumn(after: Int = columns - 1): MdTable {
        // The new header is numbered by the column count, not by its position.
        val at = (after + 1).coerceIn(0, columns)
        return MdTable(
            header.insertAt(at, "Столбец ${columns + 1}"),
            align.insertAt(at, "---"),
            rows.map { it.insertAt(at, "") },
        )
    }

    /** Последний оставшийся столбец не удаляется. */
    fun removeColumn(column: Int): MdTable {
        if (columns <= 1 || column !in 0 until columns) return this
        return MdTable(
            header.dropAt(column),
            align.dropAt(column),
            rows.map { it.dropAt(column) },
        )
    }

    /** Выравнивание из разделителя `:---` / `:---:` / `---:`; `null` — не задано. */
    fun alignment(column: Int): CellAlign? = align.getOrNull(column)?.trim()?.let {
        // The centre check must come first, because ":---:" would also match the end and start
        // checks.
        when {
            it.startsWith(":") && it.endsWith(":") -> CellAlign.Center
            it.endsWith(":") -> CellAlign.End
            it.startsWith(":") -> CellAlign.Start
            else -> null
        }
    }

    /** Меняется только строка разделителя — значения ячеек трогать нечего. */
    fun withAlignment(column: Int, to: CellAlign): MdTable {
        val sep = when (to) {
            CellAlign.Start -> ":---"
            CellAlign.Center -> ":---:"
            CellAlign.End -> "---:"
        }
        // The column must be an existing index, otherwise the list write throws.
        return copy(align = align.toMutableList().also { it[column] = sep })
    }

    /** Переносит строку; разделитель не меняется — выравнивание относится к столбцу. */
    fun moveRow(from: Int, to: Int): MdTable {
        if (from !in rows.indices || to !in rows.indices) return this
        // The target index applies after removal. Moving 0 to 2 in [a, b, c] gives [b, c, a].
        return copy(rows = rows.toMutableList().also { it.add(to, it.removeAt(from)) })
    }

    /** Столбец переезжает целиком — шапкой, разделителем и каждой строкой. */
    fun moveColumn(from: Int, to: Int): MdTable {
        if (from !in 0 until columns || to !in 0 until columns) return this
        return MdTable(
            header.moveItem(from, to),
            align.moveItem(from, to),
            rows.map { it.moveItem(from, to) },
        )
    }

    /** Числовые колонки сравниваются как числа: иначе "9" встаёт за "10". */
    fun sortedBy(column: Int, descending: Boolean): MdTable = copy(rows = sortOrder(column, descending).map { rows[it] })

    fun sortOrder(column: Int, descending: Boolean): List<Int> {
        val filled = rows.map { it[column].trim() }.filter { it.isNotEmpty() }
        // Numeric sorting needs at least two numeric cells making up at least half of the
        // non-empty ones. For example, "3", "10", "n/a" gives 2 of 3, so the column sorts as
        // numbers.
        val asNumbers = filled.count { number(it) != null }.let { it >= 2 && it * 2 >= filled.size }

        val byValue = Comparator<String> { a, b ->
            if (asNumbers) compareValues(number(a), number(b))
            else a.lowercase().compareTo(b.lowercase())
        }.let { if (descending) it.reversed() else it }

        // Пустые ячейки всегда в конце, независимо от направления.
        return rows.indices.sortedWith { i, j ->
            val x = rows[i][column].trim()
            val y = rows[j][column].trim()
            when {
                // This check sits outside byValue, so the reversal never reaches it. Empty cells
                // end up last in both directions because false sorts before true.
                x.isEmpty() || y.isEmpty() -> (x.isEmpty()).compareTo(y.isEmpty())
                // Two non-numeric cells compare equal here, and the stable sort keeps them in
                // their current relative order.
                asNumbers && (number(x) == null || number(y) == null) ->
                    // В числовой колонке нечисловые значения идут после чисел.
                    (number(x) == null).compareTo(number(y) == null)
                else -> byValue.compare(x, y)
            }
        }
    }

    private fun <T> List<T>.insertAt(at: Int, v: T) = toMutableList().apply { add(at, v) }
    private fun <T> List<T>.dropAt(index: Int) = filterIndexed { i, _ -> i != index }
    private fun <T> List<T>.moveItem(from: Int, to: Int) = toMutableList().apply { add(to, removeAt(from)) }

    companion object {
        // Число в начале ячейки: "3", "12.5", "-4", "1 200", "1 200,5", "9.99 EUR"; "A12" — уже нет.
        private val numberStart = Regex("""^[-+]?\d[\d\s\u00A0]*([.,]\d+)?""")

        /** Разделители разрядов убираются, десятичная запятая становится точкой. */
        internal fun number(text: String): Double? = numberStart.find(text.trim())?.value
            ?.filterNot { it.isWhitespace() || it == '\u00A0' }
            ?.replace(',', '.')
            ?.toDoubleOrNull()

        // Неэкранированная `|`.
        private val pipe = Regex("""(?<!\\)\|""")

        /** Ячейки одной строки таблицы; `\|` — палка внутри ячейки. */
        fun cells(line: String): List<String> {
            var t = line.trim()
            if (t.startsWith("|")) t = t.substring(1)
            // Экранированная `\|` в конце — часть последней ячейки.
            if (t.endsWith("|") && !t.endsWith("\\|")) t = t.dropLast(1)
            return t.split(pipe).map { it.trim().replace("\\|", "|") }
        }

        /** Разбирает строки таблицы и приводит шапку, разделитель и строки к одному числу столбцов. */
        fun parse(lines: List<String>): MdTable {
            // At least two lines are required, the header and the separator.
            val header = cells(lines[0])
            val align = cells(lines[1]).map { it.ifBlank { "---" } }
            val body = lines.drop(2).map(::cells)
            // Ширина — по шапке или самой длинной строке.
            val columns = maxOf(header.size, body.maxOfOrNull { it.size } ?: 0)
            // Longer lists are cut to the width and shorter ones are padded. Only the separator
            // can be cut, because the width is never below the header size.
            fun fit(src: List<String>, fill: String) = src.take(columns) + List((columns - src.size).coerceAtLeast(0)) { fill }
            return MdTable(fit(header, ""), fit(align, "---"), body.map { fit(it, "") })
        }
    }
}
