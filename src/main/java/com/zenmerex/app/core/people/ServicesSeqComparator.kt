/*
 * Compares generic elements as services and orders them by ascending seq.
 */
package com.zenmerex.app.core.people

/** Orders services ascending by [PeopleGroups.Service.seq]. */
class ServicesSeqComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        // Elements that are not a Service fail this cast with ClassCastException.
        val x = a as PeopleGroups.Service
        val y = b as PeopleGroups.Service
        return compareValues(x.seq, y.seq)
    }
}
