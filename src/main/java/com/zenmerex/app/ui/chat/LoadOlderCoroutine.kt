/*
 * Calls client.loadOlder for the current session id, passing reader by name; a null id skips the
 * call.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun loadOlderCoroutine(sessionId: State<String?>, client: HappierClient, reader: Any?) {
    sessionId.value?.let { client.loadOlder(it, reader = reader) }
}
