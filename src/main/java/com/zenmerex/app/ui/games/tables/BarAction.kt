package com.zenmerex.app.ui.games.tables

/** One desk-bar button. */
data class BarAction(
    val text: String,
    val tone: ActTone,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
