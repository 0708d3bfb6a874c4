/*
 * Acts as a filtering stage that wraps the caller's collector; non-connected states are discarded,
 * not buffered.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.net.ConnState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only [ConnState.Connected] to [downstream].
 */
internal class ConnectedOnlyCollector(private val downstream: FlowCollector<ConnState>) :
    FlowCollector<ConnState> {
    override suspend fun emit(value: ConnState) {
        // Compared by equality, not by type check.
        if (value == ConnState.Connected) {
            downstream.emit(value)
        }
    }
}
