package com.zenmerex.app.core.sync

import com.zenmerex.app.core.people.MessageChanges

/** The client side of `GET /v1/zenmerex/message-changes`; preview mode returns an empty page. */
suspend fun HappierClient.fetchMessageChangesPage(after: Long): MessageChanges.Page = if (isPreview()) {
    // Echoes `after` back as the page cursor, so the caller's position is unchanged.
    MessageChanges.Page(emptyList(), false, after)
} else {
    // One page carries at most 200 changes.
    val body = get("/v1/zenmerex/message-changes?after=$after&limit=200")
    MessageChanges.parsePage(body, after)
}
