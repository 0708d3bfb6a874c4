package com.zenmerex.app.ui.video

/** Playback state of a video. */
data class VideoState(
    val ready: Boolean = false,
    val playing: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val width: Int = 0,
    val height: Int = 0,
    val buffering: Boolean = false,
    val ended: Boolean = false,
    val volume: Float = 1f,
    val error: String? = null,
) {
    /**
     * Played fraction from 0 to 1, or 0 while duration is unknown; 30000 of 120000 ms gives 0.25.
     */
    val part: Float get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f

    /** Width to height ratio, if it is already known. */
    val ratio: Float? get() = if (width > 0 && height > 0) width.toFloat() / height else null
}
