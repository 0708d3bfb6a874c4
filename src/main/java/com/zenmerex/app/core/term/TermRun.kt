package com.zenmerex.app.core.term

/** One styled run of text in a line of the terminal screen. */
data class TermRun(
    val text: String,
    val fg: Int? = null,
    val bg: Int? = null,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val dim: Boolean = false,
)
