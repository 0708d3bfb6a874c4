/*
 * Asks the client to flip the hold state of the agents behind the given chats, then reports the
 * outcome through two Compose states.
 */
package com.zenmerex.app.ui.tasks

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun holdAgents(
    client: HappierClient,
    chats: List<SessionInfo>,
    held: Boolean,
    result: MutableState<String?>,
    running: MutableState<Boolean>,
) {
    // Sends the inverse of held, so held agents get released and free ones held; success clears
    // result, failure stores a readable message.
    result.value = runCatching { client.holdTaskAgents(chats.map { it.id }, !held) }
        .fold(
            onSuccess = { null },
            onFailure = { "Не получилось: ${ErrorText.of(it)}" },
        )
    // Reset after either outcome, because runCatching turns a thrown failure into the onFailure
    // branch.
    running.value = false
}
