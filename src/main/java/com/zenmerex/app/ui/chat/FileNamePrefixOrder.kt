package com.zenmerex.app.ui.chat

import java.util.Comparator

/** File name (the part after the last `/`) starting with the query comes first. */
class FileNamePrefixOrder(
    private val q: String,
) : Comparator<String> {
    /**
     * "src/ui/Main.kt" with query "ma" tests "main.kt" and comes first. A path with no `/` is
     * tested whole.
     */
    override fun compare(a: String, b: String): Int =
        compareValues(
            !a.substringAfterLast('/').lowercase().startsWith(q),
            !b.substringAfterLast('/').lowercase().startsWith(q),
        )
}
