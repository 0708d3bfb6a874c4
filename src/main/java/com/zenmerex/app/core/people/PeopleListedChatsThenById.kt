/*
 * Falls back to SessionInfo id only when the previous comparator reports a tie, so chats that
 * previous considers equal still get a fixed order.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo

class PeopleListedChatsThenById<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as SessionInfo).id, (b as SessionInfo).id)
    }
}
