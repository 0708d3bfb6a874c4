package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.MessageButton
import com.zenmerex.app.core.sync.HappierClient

/** Refreshes the scheduled messages of the open session when it has message
 *  buttons; failures are ignored. */
private suspend fun refreshScheduledSession(
    buttonsByRow: Map<String, List<MessageButton>>,
    sessionId: State<String?>,
    client: HappierClient,
) {
    // The session id is read once, so a later switch of session doesn't change the refresh target.
    val target = sessionId.value ?: return
    if (buttonsByRow.isEmpty()) return
    runCatching { client.refreshScheduled(target) }
}
