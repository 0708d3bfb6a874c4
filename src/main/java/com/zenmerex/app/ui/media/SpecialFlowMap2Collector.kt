/*
 * Casts each element to ChatMediaIndex.State and forwards only its rows, so the rest of the state
 * is dropped.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.people.ChatMediaIndex

import kotlinx.coroutines.flow.FlowCollector

/** Collector class for map operator */
class SpecialFlowMap2Collector(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    // Throws for null or any element that is not a State.
    val st = value as ChatMediaIndex.State
    collector.emit(st.rows)
  }
}
