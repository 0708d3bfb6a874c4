/*
 * Loads the island preview for the text captured at launch and writes results into shared editor
 * state only if the live query still matches it.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient

// расчёт островов по запросу. Свежесть — по сравнению
// query с которым поехал запрос (гонка набора).
internal class AreaEditorPreviewLoader(
    private val client: HappierClient,
    private val block: MemoryBlocks.Block,
    private val sent: String,
    private val query: MutableState<String>,
    private val error: MutableState<String?>,
    private val preview: MutableState<MemoryBlocks.Preview?>,
    private val previewOf: MutableState<String>,
    private val picked: MutableState<Set<String>>,
) {
    suspend fun run() {
        val res = MemoryBlocks.preview(client, block.machineId, block.id, sent)
        // For example, if sent is "cats" but the user has since typed "cats and", the reply is
        // dropped and no state changes, including error.
        if ((query.value).trim() != sent) {
            return
        }
        // A null result means search is not ready. The error is shown, and the old preview is
        // still replaced with null below.
        if (res == null) {
            error.value = "Поиск по смыслу на этом компьютере ещё не готов — попробуйте позже."
        }
        preview.value = res
        // previewOf records which query the shown preview belongs to.
        previewOf.value = sent
        // Every island starts picked; no preview gives an empty selection.
        picked.value = res?.islands?.map { it.id }?.toSet() ?: emptySet()
    }
}
