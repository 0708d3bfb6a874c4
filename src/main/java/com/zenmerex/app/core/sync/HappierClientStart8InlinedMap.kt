package com.zenmerex.app.core.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

/** True iff the pending-cards queue in the settings is non-empty. */
internal class HappierClientStart8InlinedMap(
    private val upstream: Flow<JsonObject?>,
    private val client: HappierClient,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every upstream value is mapped and passed on in order, with no deduplication, so equal
        // booleans can repeat.
        upstream.collect(HappierClientStart8InlinedMapCollector(collector, client))
    }
}
