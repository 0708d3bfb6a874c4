package com.zenmerex.app.ui.chat

import java.util.Comparator

/** Strings starting with the query come first. */
class SuggestionPrefixOrder(
    private val q: String,
) : Comparator<String> {
    /**
     * False sorts before true, so prefix matches come first. [q] must already be lowercase, since
     * only the candidates are lowercased.
     */
    override fun compare(a: String, b: String): Int =
        compareValues(!a.lowercase().startsWith(q), !b.lowercase().startsWith(q))
}
