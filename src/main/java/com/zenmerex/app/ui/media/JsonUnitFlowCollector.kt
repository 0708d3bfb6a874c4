/*
 * Forwards one Unit downstream for every JSON object and never reads the object; it suspends while
 * downstream's emit suspends.
 */
package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

class JsonUnitFlowCollector(
    private val downstream: FlowCollector<Unit>
) : FlowCollector<JsonObject> {
    override suspend fun emit(value: JsonObject) {
        downstream.emit(Unit)
    }
}
