package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AssistantMemorySettings
import com.zenmerex.app.core.sync.HappierClient

/** Перезапускает ассистента; разговор продолжается. */
private suspend fun restartAssistant(
    pageState: AssistantSettingsState,
    client: HappierClient,
    session: SessionInfo,
    said: MutableState<String>,
) {
    // Failures are caught here, so the flag reset below runs whether or not the restart succeeded.
    runCatching { AssistantMemorySettings.restart(client, session.id) }
        .onSuccess {
            // Settings are marked unchanged only after a successful restart, so after a failure
            // they still show as changed.
            pageState.memory.setChanged(false)
            said.value =
                "Готово: ассистент перезапущен и продолжает разговор."
        }
        .onFailure {
            said.value = "Не получилось: " +
                ErrorText.of(it, "не удалось перезапустить")
        }
    pageState.setRestarting(false)
}
