/*
 * Orders People.Person items by name without regard to case, since both names are lowercased
 * before comparing.
 */
package com.zenmerex.app.core.people

class PeopleCircleCompareBy<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as People.Person).name.lowercase(), (b as People.Person).name.lowercase())
}
