/*
 * Chains onto another comparator and, when that one reports a tie, orders by SessionInfo id
 * instead.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo

class PeopleChatsThenBy<T>(
    private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A nonzero result from previous is returned unchanged, so id only decides between entries
        // that previous considers equal.
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as SessionInfo).id, (b as SessionInfo).id)
    }
}
