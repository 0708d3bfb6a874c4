package com.zenmerex.app.ui.chat

import java.util.Comparator

/** On ties of [previous], the shorter path comes first. */
class FileLengthTieOrder(
    private val previous: Comparator<String>,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val primary = previous.compare(a, b)
        // The full path length is compared, so "a/b.kt" (6) comes before "src/b.kt" (8).
        return if (primary != 0) primary else a.length.compareTo(b.length)
    }
}
