package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Stops the session with the given [id] and archives it through the client's auto-archive. */
suspend fun stopAndArchiveSession(client: HappierClient, id: String) {
    // Suspends until the archive call returns; any exception reaches the caller.
    client.autoArchive.stopAndArchive(id)
}
