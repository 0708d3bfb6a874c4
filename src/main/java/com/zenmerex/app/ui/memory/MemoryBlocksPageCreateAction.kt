package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient

// Создать блок «Мой коннектом» на первой машине из списка.
internal class MemoryBlocksPageCreateAction(
    private val client: HappierClient,
    private val machines: List<String>,
) {
    suspend fun run() {
        // Throws NoSuchElementException when machines is empty.
        MemoryBlocks.create(client, machines.first(), "Мой коннектом")
    }
}
