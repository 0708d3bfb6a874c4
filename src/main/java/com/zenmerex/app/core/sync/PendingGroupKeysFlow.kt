/*
 * Turns the source flow of settings documents into a flow of pending group creation id sets, one
 * set per document.
 */
package com.zenmerex.app.core.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

internal class PendingGroupKeysFlow(
    private val source: Flow<JsonObject>,
    private val client: HappierClient,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect(PendingGroupKeysCollector(collector, client))
    }
}
