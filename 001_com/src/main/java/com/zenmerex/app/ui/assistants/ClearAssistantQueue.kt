package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AssistantMemorySettings
import com.zenmerex.app.core.sync.HappierClient

/** Чистит очередь ожидающих сообщений ассистента. */
private suspend fun clearAssistantQueue(
    pageState: AssistantSettingsState,
    client: HappierClient,
    session: SessionInfo,
    said: MutableState<String>,
) {
    // Success sets no message, so `said` keeps whatever text it held before.
    runCatching { AssistantMemorySettings.clearQueue(client, session.id) }
        .onFailure {
            said.value = "Не получилось: " + ErrorText.of(
                it, "не удалось убрать сообщения из очереди")
        }
    // Runs after both success and failure, because runCatching catches the error.
    pageState.setRestarting(false)
}
