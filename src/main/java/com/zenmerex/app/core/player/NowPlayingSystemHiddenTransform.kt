/*
 * Emits into the collector whether playback should be hidden, depending on whether playback is
 * active.
 */
package com.zenmerex.app.core.player

import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.notify.ForegroundChat
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * 无播放 → 恒未隐藏；
 * 有播放 → 应用锁锁住 ∨ 内容隐藏，随前台会话可见性变化重新计算。
 */
internal suspend fun nowPlayingSystemHiddenTransform(
  collector: FlowCollector<Boolean>,
  active: Boolean,
) {
  val hidden = if (!active) flowOf(false)
         else {
          // The lock is read once per call, so a lock set afterwards is not seen by this flow.
          val lock = AppLock.current
          (lock?.locked ?: flowOf(false))
          .combine(ForegroundChat.visibilityChanges) { held, _ ->
            held || lock?.contentHidden() == true
          }
          .distinctUntilChanged()
         }
  // emitAll suspends until the chosen flow completes, and flowOf(false) completes after its single
  // value.
  collector.emitAll(hidden)
}
