/*
 * Orders by thenBy first and compares message ids only on a tie.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

internal class MessageIdThenByComparator<T>(
    private val thenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = thenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else {
            // Both values are cast to People.Message, so any other T throws ClassCastException.
            compareValues((a as People.Message).id, (b as People.Message).id)
        }
    }
}
