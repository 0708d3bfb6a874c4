package com.zenmerex.app.core.text

/**
 * Таблица → markdown-текст: ячейки строки через `|`, заголовок отделён разделителем.
 */
object TableText {

    /** Одна строка таблицы: ячейки через вертикальную черту, trim, `|` в данных экранирован. */
    fun row(cells: List<String>): String =
        cells.joinToString(" | ", prefix = "| ", postfix = " |") {
            // Escaping the pipe keeps a cell from splitting into two columns, and a newline would
            // break the row, since a markdown row must stay on one line.
            it.replace("|", "\\|").replace('\n', ' ').trim()
        }

    /** Таблица целиком — markdown с заголовочным разделителем. Строки короче ширины добиваются пустыми. */
    fun markdown(grid: List<List<String>>): String {
        // Every row is padded to the widest one by fit, so all lines have the same column count.
        val width = grid.maxOf { it.size }
        val lines = ArrayList<String>(grid.size + 1)
        lines += row(grid[0].fit(width))
        // The separator needs one "---" per column and must sit right after the header row.
        lines += List(width) { "---" }.joinToString(" | ", prefix = "| ", postfix = " |")
        grid.drop(1).forEach { lines += row(it.fit(width)) }
        return lines.joinToString("\n")
    }

    /**
     * Таблица из текста, разделённого табуляцией; `null`, если это не таблица.
     */
    fun tsv(text: String): List<List<String>>? {
        if (!text.contains('\t')) return null
        val rows = parseTsv(text)
        // Меньше двух столбцов или строки разной ширины — не таблица.
        if (rows[0].size <= 1 || rows.any { it.size != rows[0].size }) return null
        return rows.map { r -> r.map { it.replace('\n', ' ').trim() } }
    }

    private fun List<String>.fit(width: Int): List<String> = this + List(width - size) { "" }

    /** Ячейка в кавычках может содержать табуляцию и перенос строки, `""` — кавычка. */
    private fun parseTsv(text: String): List<List<String>> {
        val rows = mutableListOf<MutableList<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var fields = false
        // CRLF and lone CR become \n; the trailing newline is removed so it yields no empty last
        // row.
        val s = text.replace("\r\n", "\n").replace('\r', '\n').removeSuffix("\n")
        var i = 0
        while (i < s.length) {
            val c = s[i]
            val n = s.getOrNull(i + 1)
            when {
                quoted && c == '"' && n == '"' -> { cell.append('"'); i++ }
                quoted && c == '"' -> quoted = false
                quoted -> cell.append(c)
                // A quote opens quoting only at the start of a cell; a quote after other
                // characters is kept as text.
                c == '"' && !fields -> quoted = true
                c == '\t' -> { row.add(cell.toString()); cell.clear(); fields = false }
                c == '\n' -> { row.add(cell.toString()); cell.clear(); rows.add(row); row = mutableListOf(); fields = false }
                else -> { cell.append(c); fields = true }
            }
            i++
        }
        // The last cell and row are added here, so the result always has at least one row and tsv
        // can read rows[0].
        row.add(cell.toString()); rows.add(row)
        return rows
    }
}
