/*
 * Reduces a flow of nullable Long values to one Unit per element, dropping the values.
 */
package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Special flow class for map operator */
class SpecialFlowMap11(private val flow: Flow<Long?>) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    flow.collect(SpecialFlowMap11Collector(collector))
  }
}
