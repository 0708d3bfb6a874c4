/*
 * Bundles a block with an optional area, initial parts and optional name.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.MemoryBlocks

data class AreaEdit(
    val block: MemoryBlocks.Block,
    val area: MemoryBlocks.OwnArea?,
    val start: List<MemoryBlocks.Part> = emptyList(),
    val name: String? = null,
)
