/*
 * Maps a connection-state flow to Unit ticks; each collect starts a fresh collection of the source
 * through UnitMapCollector.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.net.ConnState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class UnitMapFlow(private val source: Flow<ConnState>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(UnitMapCollector(collector))
    }
}
