/*
 * Flips a session's pinned flag through the client, based on the current pins state.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

private class PinToggleAction(
    private val client: HappierClient,
    private val session: SessionInfo,
    private val pins: State<Map<String, Long>>
) {
    suspend operator fun invoke() {
        // A session counts as pinned when its id is a key in pins, and any failure is swallowed.
        runCatching { client.setPinned(session.id, !pins.value.containsKey(session.id)) }
    }
}
