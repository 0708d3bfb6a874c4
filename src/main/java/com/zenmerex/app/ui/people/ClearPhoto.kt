/*
 * Clears a group session's photo by passing the client a null photo.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

/** Снять фото группы. */
suspend fun clearPhoto(client: HappierClient, sessionId: String) {
    client.setGroupPhoto(sessionId, null)
}
