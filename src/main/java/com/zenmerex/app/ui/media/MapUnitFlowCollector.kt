/*
 * Emits one Unit downstream per map received, whatever the map's key and value types.
 */
package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.FlowCollector

class MapUnitFlowCollector(
    private val downstream: FlowCollector<Unit>
) : FlowCollector<Map<*, *>> {
    override suspend fun emit(value: Map<*, *>) {
        downstream.emit(Unit)
    }
}
