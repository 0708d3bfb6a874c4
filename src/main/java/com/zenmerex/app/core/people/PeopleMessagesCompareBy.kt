/*
 * Orders People.Message items by seq, with the lowest value first.
 */
package com.zenmerex.app.core.people

class PeopleMessagesCompareBy<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as People.Message).seq, (b as People.Message).seq)
}
