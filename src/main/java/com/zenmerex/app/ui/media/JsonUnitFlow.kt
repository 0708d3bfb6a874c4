/*
 * Adapts a flow of JSON objects into a flow of Unit signals, one per object.
 */
package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

class JsonUnitFlow(
    private val upstream: Flow<JsonObject>
) : Flow<Unit> {
    /**
     * Each call collects upstream again, through a new JsonUnitFlowCollector that wraps the given
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(JsonUnitFlowCollector(collector))
    }
}
