/*
 * Maps each NowState from source to whether one is present: non-null emits true, null emits false.
 */
package com.zenmerex.app.core.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 将播放状态映射为"是否有播放"。 */
class NowPlayingSystemHiddenFlow(private val source: Flow<NowState?>) : Flow<Boolean> {
  /** 有播放状态 → true，null → false */
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    source.collect { collector.emit(it != null) }
  }
}
