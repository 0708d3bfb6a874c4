package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.ContextRefresh
import com.zenmerex.app.core.assistants.resetAssistantContext
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Сбрасывает контекст ассистента и начинает новый разговор. */
private suspend fun resetAssistant(
    client: HappierClient,
    message: String,
    session: SessionInfo,
    name: String,
    said: MutableState<String>,
    resetting: MutableState<Boolean>,
) {
    // Queued means the reset has been accepted, not that the new conversation has already started.
    said.value = when (val result = resetAssistantContext(
        client, message, session.id)) {
        ContextRefresh.Answer.Queued ->
            "Новый разговор начинается: $name ответит уже в нём."
        is ContextRefresh.Answer.Failed ->
            "Не получилось: ${result.text}"
    }
    // The busy flag is cleared after the result message is shown.
    resetting.value = false
}
