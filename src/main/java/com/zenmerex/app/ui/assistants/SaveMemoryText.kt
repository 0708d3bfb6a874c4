/*
 * Saves edited fact text via AssistantMemory.save and returns null on success or an error message
 * on failure; a successful save closes the open fact and advances round.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.AssistantMemory
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/**
 * Пишет исправленный текст и обновляет список.
 *
 * Если файл изменился, пока запись правили, просим открыть её заново.
 */
internal suspend fun saveMemoryText(
    column: ColumnScope,
    client: HappierClient,
    machineId: String?,
    fact: AssistantMemory.Fact,
    open: MutableState<AssistantMemory.Fact?>,
    round: MutableIntState,
    text: String,
): String? {
    column.runCatching {
        // A null machineId throws here and is reported through ErrorText like any other failure.
        AssistantMemory.save(client, machineId!!, fact, text)
    }.onSuccess {
        open.value = null
        round.intValue = round.intValue + 1
    }.exceptionOrNull()?.let { e ->
        return when(e){
            is HappierClient.FileChangedException ->
                "Ассистент изменил эту запись, пока вы её правили. Откройте её заново."
            else -> ErrorText.of(e, "Не сохранилось")
        }
    }
    // Null means the save succeeded; a FileChangedException instead returns the message asking to
    // reopen the fact.
    return null
}
