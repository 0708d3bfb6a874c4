/*
 * Turns every connection state into a Unit tick, keeping only the fact that something arrived.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.net.ConnState
import kotlinx.coroutines.flow.FlowCollector

internal class UnitMapCollector(private val downstream: FlowCollector<Unit>) : FlowCollector<ConnState> {
    override suspend fun emit(value: ConnState) {
        downstream.emit(Unit)
    }
}
