/*
 * Turns each settings snapshot into a Boolean telling whether its pending-cards object has any
 * entries, and passes it downstream.
 */
package com.zenmerex.app.core.sync

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

internal class HappierClientStart8InlinedMapCollector(
    private val downstream: FlowCollector<Boolean>,
    private val client: HappierClient,
) : FlowCollector<JsonObject?> {
    override suspend fun emit(value: JsonObject?) {
        // A null snapshot, a missing key or a value that isn't an object all emit false.
        return downstream.emit((value?.get(client.PENDING_CARDS_KEY) as? JsonObject)?.isNotEmpty() == true)
    }
}
