package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.core.sync.HappierClient

// Picks the last message of the chat, skipping rows whose trust check is Bad.
internal suspend fun chatLastLookup(
    client: HappierClient,
    s: SessionInfo,
    rows: Collection<RawMessage>,
    myId: String,
    peerId: String,
): ChatLast? {
    // The directory and chat id are computed once and reused for every row's trust check.
    val dir = client.peopleDirectory(s)
    val chat = PeopleKeys.chatIdOf(s.metadata, dir)
    // Only Bad is filtered out, so rows with any other trust result still count as candidates.
    return rows.lastOf(myId, peerId) { PeopleKeys.trust(it, dir, chat) != PeopleKeys.Trust.Bad }
}
