/*
 * Passes the rows to lastOf with the session's people directory, fetched once, and the chat id
 * looked up from that directory.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.core.sync.HappierClient

fun chatLastOf(
    client: HappierClient,
    s: SessionInfo,
    rows: Collection<RawMessage>,
    myId: String,
    peerId: String,
) = run {
    val dir = client.peopleDirectory(s)
    // Only group sessions fetch service history; every other chat passes an empty list.
    lastOf(rows, myId, peerId, dir, PeopleKeys.chatIdOf(s.metadata, dir),
        if (People.isGroup(s)) client.peopleServiceHistory(s) else emptyList())
}
