package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.sync.HappierClient

/**
 * One Memory find's verdict ("was this useful?"), passed on to the client.
 */
internal class VoteMemoryFind(private val client: HappierClient, private val trace: MemoryTraces.Trace) :
    (Int, MemoryTraces.Item, Boolean?) -> Unit {
    /**
     * The index, find and possibly null verdict reach the client unchanged, along with the stored
     * trace.
     */
    override fun invoke(index: Int, find: MemoryTraces.Item, useful: Boolean?) {
        client.voteMemoryFind(trace, index, find, useful)
    }
}
