/*
 * Asks the client to load newer transcript entries for the current session.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State

class ChatLoadNewer(
    private val sessionId: State<String?>,
    private val client: com.zenmerex.app.core.sync.HappierClient,
    private val reader: Any?,
) {
    suspend operator fun invoke() {
        // The session id is read on each call, and a null id skips loading.
        sessionId.value?.let { client.loadNewer(it, reader) }
    }
}
