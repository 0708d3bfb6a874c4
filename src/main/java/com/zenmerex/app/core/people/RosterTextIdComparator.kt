/*
 * Compares generic elements as roster members and orders them by ascending id.
 */
package com.zenmerex.app.core.people

/** Orders roster members ascending by [PeopleKeys.RosterMember.id]. */
class RosterTextIdComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        // Any element that is not a RosterMember fails this cast.
        val x = a as PeopleKeys.RosterMember
        val y = b as PeopleKeys.RosterMember
        return compareValues(x.id, y.id)
    }
}
