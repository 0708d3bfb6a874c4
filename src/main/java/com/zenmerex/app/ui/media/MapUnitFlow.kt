/*
 * Turns a flow of maps into a Unit flow that emits once per map; keys and values are never read.
 */
package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MapUnitFlow(
    private val upstream: Flow<Map<*, *>>
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(MapUnitFlowCollector(collector))
    }
}
