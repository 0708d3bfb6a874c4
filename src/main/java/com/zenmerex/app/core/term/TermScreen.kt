package com.zenmerex.app.core.term

/** One frame of the live terminal screen. */
data class TermScreen(
    /** All rows, history first: scrollback lines `0 until historyLines`,
     *  then the visible screen. Absolute row indices count from `0`. */
    val lines: List<List<TermRun>>,
    /** Rows of scrollback preceding the visible screen in [lines]. */
    val historyLines: Int,
    val cols: Int,
    val rows: Int,
    val cursorX: Int,
    val cursorY: Int,
    val cursorVisible: Boolean,
    val title: String?,
) {
    /** Text of one line, its runs joined in order. */
    fun text(line: Int): String = lines[line].joinToString("") { it.text }

    /** Visible screen as plain text: trailing blanks (and blank rows)
     *  trimmed, history excluded. */
    fun screenText(): String =
        (historyLines until lines.size).joinToString("\n") { text(it).trimEnd() }.trimEnd()
}
