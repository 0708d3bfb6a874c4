package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AssistantTitles
import com.zenmerex.app.core.sync.HappierClient

/**
 * Подтверждение сохранения в [RenameAssistantSheet]: сохраняет имя через
 * `AssistantTitles`, закрывает лист, если CLAUDE.md переписан (AGENTS.md может не быть), иначе
 * пишет в `note` причину или предупреждение.
 */
internal suspend fun renameAssistantSheetSave(
    client: HappierClient,
    assistant: Assistants.Assistant,
    name: MutableState<String>,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    note: MutableState<String>,
) {
    client.runCatching {
        // The name is trimmed first, so leading and trailing spaces are never passed to
        // AssistantTitles.
        AssistantTitles.renameAssistant(this, assistant, name.value.trim())
    }.onSuccess { untouched ->
        if ("CLAUDE.md" !in untouched) {
            onDismiss()
        } else {
            busy.value = false
            note.value = "Имя сохранено. Инструкции на компьютере не изменились " +
                "(компьютер не в сети или текст свой) — поправьте CLAUDE.md в «Папках»."
        }
    }.onFailure {
        // Failure keeps the sheet open, so busy is cleared here as well.
        busy.value = false
        note.value = "Не сохранилось: ${ErrorText.of(it, "нет связи")}"
    }
}
