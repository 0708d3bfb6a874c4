/*
 * Breaks ties left by the previous comparator using People.Person id; any nonzero earlier result
 * is returned unchanged.
 */
package com.zenmerex.app.core.people

class PeopleCircleThenBy<T>(
    private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as People.Person).id, (b as People.Person).id)
    }
}
