/*
 * Turns each upstream tick into a fresh readability result from canReadNow and passes it
 * downstream; the tick value itself is ignored.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class ChatOnScreenMapCollector(
    private val downstream: FlowCollector<Boolean>,
    private val checkNow: State<() -> Boolean>
) : FlowCollector<Long> {
    // 上游每次 tick 都重新计算一次可读性并发给下游。
    override suspend fun emit(value: Long) {
        downstream.emit(canReadNow(checkNow))
    }
}
