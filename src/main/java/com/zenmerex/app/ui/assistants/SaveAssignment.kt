package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/**
 * Пишет режим ответа ассистента и при ошибке показывает её текстом в заметке.
 */
internal suspend fun saveAssignment(
    note: MutableState<String?>,
    client: HappierClient,
    key: String,
    want: Assistants.AnswerMode,
) {
    // Clear the earlier message first, so a successful save leaves no stale error shown.
    note.value = null
    runCatching {
        client.setAssistantAnswerMode(key, want)
    }.exceptionOrNull()?.let { e -> note.value = "Не сохранилось: " + ErrorText.of(e, "нет связи") }
}
