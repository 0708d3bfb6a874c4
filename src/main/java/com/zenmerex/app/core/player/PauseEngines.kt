package com.zenmerex.app.core.player

/** Pauses both engines, ignoring engine errors. */
internal fun pauseEngines() {
    // Separate `runCatching` blocks, so an error pausing one engine still lets the other pause.
    runCatching { NowPlaying.engine?.pause() }
    runCatching { NowPlaying.roundEngine?.pause() }
}
