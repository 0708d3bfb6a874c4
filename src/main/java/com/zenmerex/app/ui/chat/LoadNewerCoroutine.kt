/*
 * Calls client.loadNewer with the current session id and reader, and skips the call while the id
 * is null.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun loadNewerCoroutine(sessionId: State<String?>, client: HappierClient, reader: Any?) {
    sessionId.value?.let { client.loadNewer(it, reader) }
}
