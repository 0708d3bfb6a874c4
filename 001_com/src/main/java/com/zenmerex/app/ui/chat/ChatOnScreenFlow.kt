package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [source] mapped to a Boolean for each value it emits, using the [check] state.
 */
private class ChatOnScreenFlow(private val source: Flow<*>, private val check: State<() -> Boolean>) : Flow<Boolean> {
    /**
     * Each collector gets its own wrapper and its own collection of source; collectors share
     * nothing.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(VisibleCollector(collector, check))
    }
}
