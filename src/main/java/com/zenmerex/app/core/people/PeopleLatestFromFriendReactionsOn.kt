/*
 * A predicate that returns whatever People.isMessage reports for the given RawMessage.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.RawMessage

internal class PeopleLatestFromFriendReactionsOn : (RawMessage) -> Boolean {
    override fun invoke(p1: RawMessage): Boolean = People.isMessage(p1)
}
