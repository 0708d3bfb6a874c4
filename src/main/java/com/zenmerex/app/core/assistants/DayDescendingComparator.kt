/*
 * Sorts MemoryTraces.Day values newest first by passing b before a to compareValues.
 */
package com.zenmerex.app.core.assistants

import kotlin.comparisons.compareValues

/** Свежий день — сверху. */
class DayDescendingComparator : Comparator<MemoryTraces.Day> {
    override fun compare(a: MemoryTraces.Day, b: MemoryTraces.Day) = compareValues(b.day, a.day)
}
