/*
 * Maps a flow of maps to the nullable Long stored under the source chat's id, one result per map.
 */
package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Special flow class for map operator */
class SpecialFlowMap10(
  private val flow: Flow<Map<Any?, Any?>>,
  private val source: ChatMusicSource,
) : Flow<Long?> {
  override suspend fun collect(collector: FlowCollector<Long?>) {
    // The chat id is read from source when each map arrives, not when collection starts.
    flow.collect(SpecialFlowMap10Collector(collector, source))
  }
}
