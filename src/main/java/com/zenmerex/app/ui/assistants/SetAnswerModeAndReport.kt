package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/**
 * Clears [note], then saves the assistant's answer mode. Any failure is
 * shown in [note] instead of being thrown.
 */
internal suspend fun HappierClient.setAnswerModeAndReport(
    note: MutableState<String?>,
    key: String,
    want: Assistants.AnswerMode
) {
    // Cleared first so a successful save leaves no earlier failure message; a failure sets it
    // again below.
    note.value = null
    try {
        setAssistantAnswerMode(key, want)
    } catch (t: Throwable) {
        note.value = "Не сохранилось: " + ErrorText.of(t, "нет связи")
    }
}
