package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Deletes the chat with [s] on the server. */
suspend fun deleteChat(client: HappierClient, s: SessionInfo) {
    // Only the session id is sent to the server.
    client.deletePeopleChat(s.id)
}
