/*
 * Sorts memory blocks by how many assistant sessions share each block's machine, most first.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.MemoryBlocks.Block

internal class AssistantCountComparator(
    private val assistants: List<Assistants.Assistant>,
) : Comparator<Block> {

    /**
     * Swapped operands put higher counts first, so counts 3 and 1 sort 3 before 1; equal counts
     * compare as zero.
     */
    override fun compare(a: Block, b: Block): Int = when {
        else -> b.count.compareTo(a.count)
    }

    private val Block.count: Int
        get() = assistants.count { it.session.machineId == machineId }
}
