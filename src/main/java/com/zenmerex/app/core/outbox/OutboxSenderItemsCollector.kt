/*
 * Forwards each emitted outbox list downstream, keeping only the items whose sessionId matches the
 * bound session.
 */
package com.zenmerex.app.core.outbox

import kotlinx.coroutines.flow.FlowCollector

public class OutboxSenderItemsCollector(
    private val collector: FlowCollector<List<OutboxItem>>,
    private val sessionId: String,
) : FlowCollector<List<OutboxItem>> {
    override suspend fun emit(value: List<OutboxItem>) {
        // An empty result is still forwarded rather than skipped.
        val filtered = value.filter { it.sessionId == sessionId }
        collector.emit(filtered)
    }
}
