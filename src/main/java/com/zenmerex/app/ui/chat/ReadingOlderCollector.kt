package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.flow.FlowCollector

/** Reports the seen message range and whether the list is moving to the client. */
private class ReadingOlderCollector<T>(private val client: HappierClient, private val token: T, private val chat: String) : FlowCollector<Pair<LongRange, Boolean>> {
    override suspend fun emit(value: Pair<LongRange, Boolean>) {
        val (seen, moving) = value
        // Each emission reuses the same token and chat. An exception thrown here ends the
        // collection.
        client.readingOlder(token, chat, seen, moving)
    }
}
