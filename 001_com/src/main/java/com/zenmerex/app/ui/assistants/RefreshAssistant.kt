package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.ContextRefresh
import com.zenmerex.app.core.assistants.refreshAssistantContext
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Просит ассистента начать с чистого листа, как только он освободится. */
private suspend fun refreshAssistant(
    client: HappierClient,
    message: String,
    session: SessionInfo,
    said: MutableState<String>,
    asking: MutableState<Boolean>,
) {
    // The `when` has no else branch, so a new answer type must get its own message here before
    // this compiles.
    said.value = when (val result = refreshAssistantContext(
        client, message, session.id)) {
        ContextRefresh.Answer.Queued ->
            "Ассистент начнёт с чистого листа, как только освободится."
        is ContextRefresh.Answer.Failed ->
            "Не получилось: ${result.text}"
    }
    // The waiting flag is cleared only after the reply text has been set.
    asking.value = false
}
