package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

/** Turns every upstream pair into a bare [Unit] tick. */
internal class MapToUnitCollector<T>(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<Pair<T, *>> {
    override suspend fun emit(value: Pair<T, *>) {
        // The pair's contents are dropped, so only the fact of an emission passes downstream.
        downstream.emit(Unit)
    }
}
