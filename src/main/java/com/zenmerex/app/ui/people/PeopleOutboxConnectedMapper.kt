/*
 * Adapts a Boolean collector to receive ConnState values, forwarding each one as it arrives.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.net.ConnState

import kotlinx.coroutines.flow.FlowCollector

/** ConnState->Boolean քարտեզագրող՝ `true` միայն [ConnState.Connected]-ի դեպքում։ */
class PeopleOutboxConnectedMapper(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<ConnState> {
    override suspend fun emit(value: ConnState) {
        // No deduplication here: every non-Connected state becomes a separate false.
        downstream.emit(value == ConnState.Connected)
    }
}
