/*
 * Flow that narrows each list from the source flow to the bound session's items.
 */
package com.zenmerex.app.core.outbox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class OutboxSenderItemsFlow(
    private val source: Flow<List<OutboxItem>>,
    private val sessionId: String,
) : Flow<List<OutboxItem>> {
    override suspend fun collect(collector: FlowCollector<List<OutboxItem>>) {
        // Each call to collect subscribes to the source again, wrapping the caller's collector in
        // the session filter.
        source.collect(OutboxSenderItemsCollector(collector, sessionId))
    }
}
