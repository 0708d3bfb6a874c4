/*
 * Breaks ties from the previous comparator by each chat's position in the order map, keyed by
 * SessionInfo id.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo

class PeopleListedChatsThenBy<T>(
    private val previous: Comparator<T>, private val order: Map<String, Int>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        // Ids missing from the map count as Int.MAX_VALUE, so chats at positions 0 and 3 both come
        // before an unlisted one.
        return if (previousCompare != 0) previousCompare else compareValues(
            order[(a as SessionInfo).id] ?: Int.MAX_VALUE,
            order[(b as SessionInfo).id] ?: Int.MAX_VALUE)
    }
}
