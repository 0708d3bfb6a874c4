package com.zenmerex.app.ui

/** One choice in a picker. */
class Option<T>(
    /** What gets chosen. */
    val value: T,
    val title: String,
    /** An optional second line under the title. */
    val subtitle: String? = null,
    /** A shorter form of the title. */
    val short: String? = null,
)
