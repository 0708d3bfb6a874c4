/*
 * Asks the client to load older transcript entries for the current session.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State

class ChatLoadOlder(
    private val sessionId: State<String?>,
    private val client: com.zenmerex.app.core.sync.HappierClient,
    private val reader: Any?,
) {
    suspend operator fun invoke() {
        // The session id is read on each call, and a null id makes the call do nothing.
        sessionId.value?.let { client.loadOlder(it, reader = reader) }
    }
}
