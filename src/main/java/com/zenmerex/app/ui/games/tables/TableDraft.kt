package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableRules

/** One table being set up: which game, how many seats, which assistants, and its rules. */
data class TableDraft(
    val kind: TableRules.Kind = TableRules.Kind.TwentyOne,
    val seats: Int = 2,
    val assistants: List<String> = emptyList(),
    val setsToWin: Int = 3,
    val timer: Int? = null,
    val mode: String = "throw",
    val deck: Int = 36,
    val throwIn: String = "all",
) {
    /**
     * Kept as one constant so every caller matches the exact same string, leading @ included.
     */
    companion object { const val FRIEND = "@friend" }
}
