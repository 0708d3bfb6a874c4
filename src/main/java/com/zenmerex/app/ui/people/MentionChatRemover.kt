package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.flow.update

// Drops the chat from the client's mention set when it was flagged as a
// mention and there is no unread marker left.
internal suspend fun removeMentionChat(
    mention: Boolean,
    unread: String?,
    client: HappierClient,
    s: SessionInfo,
) {
    // The chat stays in the set while any unread marker remains, even if it was a mention.
    if (!mention || unread != null) return
    // update retries on concurrent changes, and removing an id that is absent leaves the set as it
    // was.
    client.mentionChats.update { it - s.id }
}
