package com.zenmerex.app.core.player

import java.util.Comparator

/** Sort by `at`, oldest first. */
internal class CompareByAt : Comparator<PlayItem> {
    /**
     * Equal `at` values give 0, so a stable sort keeps their input order.
     */
    override fun compare(
        a: PlayItem,
        b: PlayItem,
    ): Int = compareValues(a.at, b.at)
}
