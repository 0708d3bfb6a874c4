/*
 * Orders SessionInfo items by lastActivityAt, earliest first; any element that is not a
 * SessionInfo fails the cast.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo

class PeopleChatWithCompareBy<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as SessionInfo).lastActivityAt, (b as SessionInfo).lastActivityAt)
}
