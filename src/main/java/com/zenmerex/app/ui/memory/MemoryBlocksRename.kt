/*
 * Renames a memory block through the client, then counts the rename in shared Compose state.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableIntState
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient

/** Renames one block to [v], then bumps [round]. */
internal suspend fun renameMemoryBlock(
    client: HappierClient,
    b: MemoryBlocks.Block,
    round: MutableIntState,
    v: String,
) {
    MemoryBlocks.rename(client, b.machineId, b.id, v)
    // Reached only if rename returns without throwing, so a failed rename leaves the counter
    // unchanged.
    round.intValue++
}
