package com.zenmerex.app.core.player

import java.io.File

interface PlayerEngine {
    /** Open [file] for playback as [kind]. */
    fun open(file: File, kind: PlayKind): Long
    fun play()
    fun pause()
    fun seekTo(ms: Long)
    fun positionMs(): Long
    /**
     * Engines that do not override this report 0.
     */
    fun durationMs(): Long = 0L
    fun ended(): Boolean
    /** Playback rate. */
    fun setSpeed(speed: Float)
    fun release()
}
