/*
 * Forwards one Unit downstream for each nullable Long received.
 */
package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.FlowCollector

/** Collector class for map operator */
class SpecialFlowMap11Collector(private val collector: FlowCollector<Unit>) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    // A null value passes the cast, but a non-Long value throws.
    val it = value as Long?
    collector.emit(Unit)
  }
}
