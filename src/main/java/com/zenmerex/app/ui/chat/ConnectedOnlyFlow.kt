/*
 * Turns a flow of connection states into one that emits only connected, by sending each collection
 * through ConnectedOnlyCollector.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.net.ConnState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ConnectedOnlyFlow(
    private val source: Flow<ConnState>,
) : Flow<ConnState> {
    override suspend fun collect(collector: FlowCollector<ConnState>) {
        source.collect(ConnectedOnlyCollector(collector))
    }
}
