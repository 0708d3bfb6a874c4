/*
 * Leaves the session, then calls onGone; it is skipped if leaveGroup throws.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun leaveGroupThen(client: HappierClient, sessionId: String, onGone: () -> Unit) {
    client.leaveGroup(sessionId)
    onGone()
}
