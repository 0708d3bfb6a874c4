/*
 * Polls the current item's engine on the engine thread, writes duration and position into
 * NowPlaying._state, and calls NowPlaying.finished when playing ends; a generation change or null
 * state stops the loop.
 */
package com.zenmerex.app.core.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal suspend fun CoroutineScope.tick(gen: Long) {
  while (isActive && gen == NowPlaying.generation) {
    val s = NowPlaying._state.value ?: break
    // 在引擎线程（engineThread）上读取位置、是否结束与时长。
    val (pos, ended, dur) = withContext(NowPlaying.engineThread) {
      val e = NowPlaying.engineOf(s.item.kind)
      Triple(e?.positionMs() ?: 0L, e?.ended() ?: false, e?.durationMs() ?: 0L)
    }
    if (gen != NowPlaying.generation) return // awaited 后代际变过：本轮作废
    if (ended && s.playing) { NowPlaying.finished(gen); break }
    if (dur > 0 && dur != s.durationMs) NowPlaying._state.update { it?.copy(durationMs = dur) }
    // Position is capped by the duration, so a read of 5200 with duration 5000 stores 5000.
    if (s.playing && !s.loading) NowPlaying._state.update { it?.copy(position = if (it.durationMs > 0) pos.coerceAtMost(it.durationMs) else pos) }
    // Paused items are polled less often.
    delay(if (s.playing) 100 else 400)
  }
}
