/*
 * Orders items, treated as pairs, ascending by their first Long element.
 */
package com.zenmerex.app.ui.people

import kotlin.comparisons.compareValues

class PeopleDemoLibraryHistorySortedBy1<T> : Comparator<T> {
    /**
     * Second elements never affect order; equal first values compare as zero.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as Pair<Long, Any>).first, (b as Pair<Long, Any>).first)
}
