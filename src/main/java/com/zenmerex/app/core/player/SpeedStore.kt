package com.zenmerex.app.core.player

/** Remembers playback speed per [PlayKind]. */
interface SpeedStore {
    /**
     * Always returns a value; there is no separate not-set case.
     */
    fun speed(kind: PlayKind): Float
    fun setSpeed(kind: PlayKind, speed: Float)
}
