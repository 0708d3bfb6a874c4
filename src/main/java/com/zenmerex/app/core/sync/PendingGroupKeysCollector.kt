package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.obj
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Maps each settings document to the set of its pending group creation ids.
 */
internal class PendingGroupKeysCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val client: HappierClient,
) : FlowCollector<JsonObject> {
    override suspend fun emit(value: JsonObject) {
        // A missing pending key, or one that .obj maps to null, yields an empty set, which is
        // still emitted downstream.
        val keys = ((value as JsonElement).get(client.PENDING_GROUP_CREATIONS_KEY).obj ?: emptyMap()).keys.toSet()
        downstream.emit(keys)
    }
}
