package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

private fun memoryBlocksPageLambda0(sessions: State<Map<String, SessionInfo>>) = sessions.value

private fun memoryBlocksPageLambda1(settings: State<JsonObject>) = settings.value

private fun memoryBlocksPageLambda5(blocks: MutableState<List<MemoryBlocks.Block>>) = blocks.value

private fun memoryBlocksPageLambda6(blocks: MutableState<List<MemoryBlocks.Block>>, list: List<MemoryBlocks.Block>) {
    blocks.value = list
}

private fun memoryBlocksPageLambda8(error: MutableState<String?>) = error.value

/**
 * Поделиться карточкой [card] через блок памяти: если блока ещё нет, он создаётся,
 * затем на сервере выставляются его читатели, и только после этого идёт раздача.
 */
private fun shareSheetSend(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    on: Set<String>,
    assistants: List<Assistants.Assistant>,
    block: MemoryBlocks.Block?,
    client: HappierClient,
    spot: ConnectomeSpot,
    card: Connectome.Card.Entity,
    blocks: MutableState<List<MemoryBlocks.Block>>,
    chosen: MutableState<String>,
    readers: MutableState<Set<String>?>,
    onShared: (MemoryBlocks.Block, MemoryBlocks.Shared.Done) -> Unit,
    needs: MutableState<List<String>>,
    confirm: List<String>,
) {
    shareSheetLambda14(busy, true)
    // Clears the previous error so a new attempt starts with none shown.
    shareSheetLambda17(error, null)
    scope.launch {
        runCatching {
            // Ключи ассистентов, которые сейчас видны в списке.
            val shown = assistants.mapNotNull { Assistants.avatarKey(it.session) }.toSet()
            // Without a block, a new one is created, appended to the list and selected before its
            // readers are set.
            val b = block ?: run {
                val created = MemoryBlocks.create(client, spot.machineId, "\u041c\u043e\u0439 \u043a\u043e\u043d\u043d\u0435\u043a\u0442\u043e\u043c")
                shareSheetLambda2(blocks, shareSheetLambda1(blocks).orEmpty() + created)
                shareSheetLambda5(chosen, created.id)
                // The chosen readers are kept as the draft, so they survive if the following
                // setReaders call fails.
                shareSheetLambda8(readers, on)
                created
            }
            // Readers are saved before sharing; if this call throws, share never runs and the
            // error path reports it.
            val updated = MemoryBlocks.setReaders(
                client, spot.machineId, b.id, b.readersWith(on, shown)
            )
                .also { frozen ->
                shareSheetLambda2(blocks, shareSheetLambda1(blocks).orEmpty().map { if (it.id == frozen.id) frozen else it })
                // Читатели сохранены на сервере — локальный черновик больше не нужен.
                shareSheetLambda8(readers, null)
            }
            // The pair carries the block returned by setReaders rather than b, so onShared gets
            // the server's copy.
            updated to MemoryBlocks.share(
                client, spot.machineId, b.id, spot.key, card.id, confirm
            )
        }.onSuccess { (b, r) ->
            when (r) {
                is MemoryBlocks.Shared.Done -> onShared(b, r)
                // Сервер просит подтвердить раздачу перечисленных чувствительных областей.
                is MemoryBlocks.Shared.Sensitive -> shareSheetLambda11(needs, r.areas)
            }
        }.onFailure { e ->
            shareSheetLambda17(error, e.message?.takeIf { e is Connectome.Failed }
                                                ?: ErrorText.of(e, "\u043d\u0435 отправилось"))
        }
        // Reached after either outcome, because runCatching turns any thrown error into onFailure
        // instead of ending the coroutine early.
        shareSheetLambda14(busy, false)
    }
}
