/*
 * Breaks ties from the previous comparator by lastActivityAt, newest first, because b's value is
 * passed to compareValues before a's.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo

class PeopleListedChatsThenByDescending<T>(
    private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            (b as SessionInfo).lastActivityAt, (a as SessionInfo).lastActivityAt)
    }
}
