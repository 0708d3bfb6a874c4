package com.zenmerex.app.ui.video

/**
 * One verb for "play/pause" as the user reads it. A clip that has run to its end
 * is still *paused*, so a bare [VideoState.playing] toggle looks dead on a finished
 * clip — this rewinds a finished clip and plays it again instead.
 */
fun VideoEngine.toggle() {
    val s = state.value
    when {
        s.playing -> pause()
        // The durationMs > 0 check stops an unknown duration of 0 from counting every position as
        // ended.
        s.ended || (s.durationMs > 0 && s.positionMs >= s.durationMs) -> {
            seekTo(0L)
            play()
        }
        else -> play()
    }
}
