/*
 * Deletes one memory fact via AssistantMemory.delete and returns null on success or a readable
 * error text on failure; a successful delete also clears the open fact and advances round.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.AssistantMemory
import com.zenmerex.app.core.assistants.AssistantMemoryEngine
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Удаляет запись памяти и обновляет список. */
internal suspend fun deleteMemory(
    column: ColumnScope,
    client: HappierClient,
    machineId: String?,
    dir: String?,
    fact: AssistantMemory.Fact,
    engine: AssistantMemoryEngine.Engine,
    open: MutableState<AssistantMemory.Fact?>,
    round: MutableIntState,
): String? {
    column.runCatching {
        // A null machineId or dir throws here, and runCatching turns that into the returned error
        // text rather than a crash.
        AssistantMemory.delete(client, machineId!!, dir!!, fact, engine.dir)
    }.onSuccess {
        open.value = null
        round.intValue = round.intValue + 1
    }.exceptionOrNull()?.let { e ->
        return ErrorText.of(e, "Не удалилось")
    }
    // Reached only when the delete succeeded, since any failure already returned from the let
    // block above.
    return null
}
