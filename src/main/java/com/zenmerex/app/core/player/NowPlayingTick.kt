package com.zenmerex.app.core.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Пульс прогресса: частый при воспроизведении, редкий — на паузе и в покое. */
internal suspend fun CoroutineScope.nowPlayingTick(gen: Long) {
    while (isActive && gen == NowPlaying.generation) {
        val s = NowPlaying._state.value ?: break
        val (pos, ended, length) = withContext(NowPlaying.engineThread) { s.readPlayback() }
        // Reading the engine suspends, so a newer generation may have started meanwhile; its
        // result then belongs to the old track and is dropped.
        if (gen != NowPlaying.generation) break
        if (NowPlaying._state.value == s) {
            // End counts only while playing.
            if (ended && s.playing) {
                NowPlaying.finished(gen)
                break
            }
            // длина от движка, если он её знает, иначе прежняя
            val length = length.takeIf { it > 0 } ?: s.durationMs
            // позиция движется, только пока играет и не грузится
            val position = if (s.playing && !s.loading) {
                // Clamp to the known length: pos 5200 with length 5000 gives 5000.
                if (length > 0) pos.coerceAtMost(length) else pos
            } else s.positionMs
            if (length != s.durationMs || position != s.positionMs) {
                // compareAndSet skips the write if the state changed during the read, so a newer
                // update is not overwritten.
                NowPlaying._state.compareAndSet(s, s.copy(positionMs = position, durationMs = length))
            }
        }
        // играет — чаще, на паузе и в покое — реже
        val l = if (s.playing) 100L else 400L
        delay(l)
    }
}

/** The engine's position, end flag and length for [NowState.item]'s kind; zeros without an engine. */
private fun NowState.readPlayback(): Triple<Long, Boolean, Long> {
    val e = NowPlaying.engineOf(item.kind)
    return Triple(e?.positionMs() ?: 0L, e?.ended() ?: false, e?.durationMs() ?: 0L)
}
