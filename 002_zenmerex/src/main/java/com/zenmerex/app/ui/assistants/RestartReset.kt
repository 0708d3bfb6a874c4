/*
 * Asks resetAssistantContext to start a new conversation for the session, then writes the outcome
 * into said. A queued reset announces that name will answer in the new conversation, and a failure
 * shows the returned error text.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.ContextRefresh
import com.zenmerex.app.core.assistants.resetAssistantContext
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/**
 * Restart with a full reset — a brand-new conversation (see
 * [resetAssistantContext]), not a refresh of the live one.
 */
internal suspend fun restartReset(
    client: HappierClient,
    m: String,
    session: SessionInfo,
    name: String,
    said: MutableState<String>,
    resetting: MutableState<Boolean>,
) {
    when (
        val answer = resetAssistantContext(client, m, session.id)
    ) {
        ContextRefresh.Answer.Queued -> {
            said.value = "Новый разговор начинается: " + name + " ответит уже в нём."
        }
        is ContextRefresh.Answer.Failed -> {
            said.value = "Не получилось: " + answer.text
        }
    }
    // Runs after either answer, so the resetting flag is cleared whether the reset was queued or
    // failed.
    resetting.value = false
}
