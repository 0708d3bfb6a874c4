/*
 * Looks up the source chat's id in each incoming map and forwards the matching value downstream.
 */
package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.FlowCollector

/** Collector class for map operator */
class SpecialFlowMap10Collector(
  private val collector: FlowCollector<Long?>,
  private val source: ChatMusicSource,
) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    val it = value as Map<Any?, Any?>
    // A missing key emits null, and a non-null value that is not a Long throws.
    collector.emit(it.get(source.chat.id) as Long?)
  }
}
