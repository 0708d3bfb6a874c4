/*
 * Flow that follows one outbox item by localId through the source flow's lists, yielding null
 * while the item is absent.
 */
package com.zenmerex.app.core.outbox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class OutboxSenderOutcomeFlow(
    private val source: Flow<List<OutboxItem>>,
    private val localId: String,
) : Flow<OutboxItem?> {
    override suspend fun collect(collector: FlowCollector<OutboxItem?>) {
        // If several items share the localId, the earliest one in list order wins.
        source.collect(OutboxSenderOutcomeCollector(collector, localId))
    }
}
