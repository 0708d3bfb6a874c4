package com.zenmerex.app.core.player

/** Pauses the engine of the given state's item, unless a newer command has
 *  superseded this one; engine errors are ignored. */
internal fun pauseEngine(gen: Long, state: NowState) {
    // A superseded command does nothing.
    if (gen != NowPlaying.generation) return
    // A null engine for this kind means nothing to pause.
    runCatching { NowPlaying.engineOf(state.item.kind)?.pause() }
}
