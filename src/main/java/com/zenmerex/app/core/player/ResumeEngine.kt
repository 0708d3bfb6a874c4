package com.zenmerex.app.core.player

/** Start the engine for the current kind. If the clip finished
 *  (position at/after the end), rewind to 0 first so playback
 *  starts from the beginning. */
internal fun resumeEngine(
    gen: Long,
    state: NowState,
) {
    if (gen != NowPlaying.generation) return
    runCatching {
        // This `return` leaves the function, so with no engine for the kind nothing plays.
        val engine = NowPlaying.engineOf(state.item.kind) ?: return
        // Within 50 ms of the end counts as finished: duration 10000 with position 9950 rewinds. A
        // duration of 0 never rewinds.
        if (state.durationMs > 0L && state.positionMs >= state.durationMs - 50) {
            engine.seekTo(0L)
        }
        engine.play()
    }
}
