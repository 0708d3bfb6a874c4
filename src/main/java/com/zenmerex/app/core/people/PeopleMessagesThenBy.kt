/*
 * Breaks ties from the previous comparator using People.Message id, and returns any nonzero
 * earlier result unchanged.
 */
package com.zenmerex.app.core.people

class PeopleMessagesThenBy<T>(
    private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as People.Message).id, (b as People.Message).id)
    }
}
