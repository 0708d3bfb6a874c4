/*
 * Turns a flow of Transcript values into a flow of Unit, emitting one Unit for each upstream
 * element.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.sync.Transcript

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Special flow class for map operator */
class SpecialFlowMap1(private val flow: Flow<Transcript>) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    // Each collection wraps the downstream collector afresh.
    flow.collect(SpecialFlowMap1Collector(collector))
  }
}
