/*
 * Deletes one area in a single suspend call, keyed by the block's machine, the block and the
 * shared editor id, then clears the editor through onDone.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient

// Удалить сферу блока, затем сообщить onDone без сферы и блока.
internal class AreaEditorDeleteAction(
    private val client: HappierClient,
    private val block: MemoryBlocks.Block,
    private val id: MutableState<String?>,
    private val onDone: (MemoryBlocks.Area?, MemoryBlocks.Block?) -> Unit,
) {
    suspend fun run() {
        // id.value must be set before run; a null id throws here, and onDone is never called.
        MemoryBlocks.deleteArea(client, block.machineId, block.id, id.value!!)
        onDone(null, null)
    }
}
