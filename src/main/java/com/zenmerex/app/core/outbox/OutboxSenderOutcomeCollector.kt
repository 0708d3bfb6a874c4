/*
 * Reduces each emitted outbox list to the first item with the bound localId.
 */
package com.zenmerex.app.core.outbox

import kotlinx.coroutines.flow.FlowCollector

public class OutboxSenderOutcomeCollector(
    private val collector: FlowCollector<OutboxItem?>,
    private val localId: String,
) : FlowCollector<List<OutboxItem>> {
    override suspend fun emit(value: List<OutboxItem>) {
        // Emits null when no item matches, so a removed row still produces a value.
        val first = value.firstOrNull { it.localId == localId }
        collector.emit(first)
    }
}
