package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Saves the assistant's description text. Closes the sheet when the server reports
 *  no problem; otherwise shows the reported problem or the failure in the note. */
internal suspend fun saveBotDescription(
    onDismiss: () -> Unit,
    client: HappierClient,
    assistant: Assistants.Assistant,
    text: MutableState<String>,
    busy: MutableState<Boolean>,
    note: MutableState<String>,
) {
    // Captured before the suspending call, so edits made while it runs are not sent.
    val own = text.value
    val written = runCatching { client.setAssistantDescription(assistant, own) }
    // Cleared before either branch, so busy ends on success and failure alike.
    busy.value = false
    written.fold(
        onSuccess = { apply ->
            if (apply == null) onDismiss()
            else note.value = "Сохранено у вас; у других появится, когда компьютер ассистента ответит: $apply"
        },
        onFailure = { note.value = "Не сохранилось: ${ErrorText.of(it, "нет связи")}" },
    )
}
