package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

// Deletes the People chat; errors propagate to the caller.
internal suspend fun deleteChatOf(client: HappierClient, s: SessionInfo) {
    // This is the same call as deletePeopleChat but with no runCatching.
    client.deletePeopleChat(s.id)
}
