/*
 * Orders LongRanges by their first value only, ignoring where they end.
 */
package com.zenmerex.app.core.people

import java.util.Comparator

internal class RangeStartComparator : Comparator<LongRange> {
    override fun compare(a: LongRange, b: LongRange) = compareValues(a.first, b.first)
}
