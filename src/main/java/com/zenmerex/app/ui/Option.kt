package com.zenmerex.app.ui

/** One choice in a picker. */
class Option<T>(
    /** What gets chosen. */
    val value: T,
    val title: String,
    /** An optional second line under the title. */
    subtitle: String? = null,
    /** A shorter form of the title. */
    short: String? = null,
    /** Вторые имена: [detail] — [subtitle], [mark] — [short]. */
    detail: String? = null,
    mark: String? = null,
) {
    val subtitle = subtitle ?: detail
    val short = short ?: mark
}
