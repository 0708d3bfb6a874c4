package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient

/** Adds or removes [key] in a block's reader list and saves the result. */
internal suspend fun setBlockReaders(
    client: HappierClient,
    b: MemoryBlocks.Block,
    yes: Boolean,
    on: Set<String>,
    key: String,
    shown: Set<String>,
) {
    // Adding a key already present, or removing one that is absent, leaves the set unchanged.
    MemoryBlocks.setReaders(
        client,
        b.machineId,
        b.id,
        b.readersWith(if (yes) on + key else on - key, shown),
    )
}
