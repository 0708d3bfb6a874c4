package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.outbox.OutboxItem

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the outbox items of [sid], or an empty list when there is no
 *  session or no outbox.
 */
internal suspend fun ChatController.collectOutboxItems(
    collector: FlowCollector<List<OutboxItem>>,
    sid: String?,
) {
    // Read once into a local so the null check and the call see the same value.
    val registry = outbox
    collector.emitAll(if (sid != null && registry != null) registry.itemsFor(sid) else flowOf(emptyList()))
}
