/*
 * Orders SessionInfo items newest first by passing b's lastActivityAt to compareValues before a's.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo

class PeopleChatsCompareByDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as SessionInfo).lastActivityAt, (a as SessionInfo).lastActivityAt)
}
