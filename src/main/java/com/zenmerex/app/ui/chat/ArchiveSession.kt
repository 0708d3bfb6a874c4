package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Archives the given session. */
private suspend fun archiveSession(client: HappierClient, id: String) {
    // Failures of the archive call are not caught here and reach the caller.
    client.archive(id, true)
}
