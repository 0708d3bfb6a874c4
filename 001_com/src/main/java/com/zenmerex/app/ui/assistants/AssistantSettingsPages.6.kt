package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import kotlinx.coroutines.launch

// Сбрасывает ошибку и запускает действие над сессией; сбой попадает в failed.
private fun modelPageAct(
    scope: kotlinx.coroutines.CoroutineScope,
    failed: MutableState<String?>,
    client: HappierClient,
    session: SessionInfo,
    block: suspend (HappierClient, String) -> Unit,
) {
    // The old error is cleared before the launch so it is not shown while the new action runs.
    failed.value = null
    scope.launch {
        try {
            block(client, session.id)
        } catch (t: Throwable) {
            // Any failure becomes a message, with the given text as the fallback.
            failed.value = ErrorText.of(t, "не сохранилось")
        }
    }
}

@Composable
private fun CharacterSheet(
    assistant: Assistants.Assistant,
    saved: String?,
) {
    // The draft is keyed on the assistant only, so it restarts from saved when the assistant
    // changes, but a new saved value alone keeps the current edits.
    val draft = remember(assistant) {
        CharacterDraft(saved.orEmpty())
    }
    Column {
        OutlinedTextField(
            value = draft.text,
            // Правка текста снимает прежнюю ошибку.
            onValueChange = { t -> draft.text = t; draft.error = null },
            label = { AppText("Кто ${assistant.name}, чем помогает, как говорит") },
        )
    }
}

// Черновик текста и его ошибка.
@Stable
private class CharacterDraft(initial: String) {
    var text by mutableStateOf(initial)
    var error by mutableStateOf<String?>(null)
}
