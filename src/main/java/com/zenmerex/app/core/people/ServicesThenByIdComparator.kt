/*
 * Wraps another comparator and falls back to ascending service id when that comparator reports a
 * tie.
 */
package com.zenmerex.app.core.people

/** Breaks ties of [previous] by [PeopleGroups.Service.id]. */
class ServicesThenByIdComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val byPrevious = previous.compare(a, b)
        // The casts below run only on ties, and a nonzero result passes through unchanged.
        if (byPrevious != 0) return byPrevious
        val x = a as PeopleGroups.Service
        val y = b as PeopleGroups.Service
        return compareValues(x.id, y.id)
    }
}
