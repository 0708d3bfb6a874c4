package com.zenmerex.app.core.player

import java.util.Comparator

/** Sort by `at`, newest first. */
internal class CompareByAtDescending : Comparator<PlayItem> {
    /**
     * Swapping `a` and `b` reverses the ascending order, giving newest first.
     */
    override fun compare(
        a: PlayItem,
        b: PlayItem,
    ): Int = compareValues(b.at, a.at)
}
