/*
 * Replaces each Transcript received with Unit before passing it to the downstream collector.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.sync.Transcript

import kotlinx.coroutines.flow.FlowCollector

/** Collector class for map operator */
class SpecialFlowMap1Collector(private val collector: FlowCollector<Unit>) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    // Throws for null or any element that is not a Transcript.
    val t = value as Transcript
    collector.emit(Unit)
  }
}
