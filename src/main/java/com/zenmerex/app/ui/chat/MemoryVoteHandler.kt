/*
 * Binds one memory trace and client into a three-argument callback that forwards a vote on a trace
 * item to voteMemoryFind.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.sync.HappierClient

class MemoryVoteHandler(private val client: HappierClient, private val trace: MemoryTraces.Trace) : (Int, MemoryTraces.Item, Boolean?) -> Unit {
        /**
         * Index, item and nullable verdict are passed through as given.
         */
        override fun invoke(index: Int, find: MemoryTraces.Item, useful: Boolean?): Unit =
            client.voteMemoryFind(trace, index, find, useful)
    }
