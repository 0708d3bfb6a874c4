package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleGroups

/** A thread's preview. */
class ChatLast(
    val message: People.Message?,
    val readUpTo: Long,
    val seenAt: Long?,
    /** The conversation's service, or null when it is not known. */
    val service: PeopleGroups.Service? = null,
)
