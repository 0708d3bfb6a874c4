package com.zenmerex.app.core.player

/** Seek the engine for the current kind. `runCatching` keeps
 *  an engine error from propagating. */
internal fun seekEngine(
    gen: Long,
    state: NowState,
    to: Long,
) {
    // A stale generation must not move the clip that replaced it.
    if (gen != NowPlaying.generation) return
    runCatching {
        NowPlaying.engineOf(state.item.kind)?.seekTo(to)
    }
}
