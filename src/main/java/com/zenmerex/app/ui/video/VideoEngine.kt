package com.zenmerex.app.ui.video

import kotlinx.coroutines.flow.StateFlow

/**
 * toggle() reads playing, ended, positionMs and durationMs from state, so engines must keep those
 * current.
 */
interface VideoEngine {
    val state: StateFlow<VideoState>
    fun play()
    fun pause()
    fun seekTo(ms: Long)

    fun setVolume(volume: Float)

    /** Loop the clip. */
    fun setLooping(looping: Boolean)

    /** Playback speed (1f = normal). Does nothing unless an engine overrides it. */
    fun setSpeed(speed: Float) {}

    /** Frees the engine and its resources. */
    fun release()
}
