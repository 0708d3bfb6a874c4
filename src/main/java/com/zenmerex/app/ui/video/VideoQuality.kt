package com.zenmerex.app.ui.video

/** What a sent video is squeezed to before it crosses the wire. */
enum class VideoQuality(
    val id: String,
    val label: String,
    /** The short side, in pixels. */
    val shortSide: Int,
    val bitrate: Int,
) {
    P720("720", "720p", 720, 2_500_000),
    P1080("1080", "1080p", 1080, 5_000_000),
    ;

    companion object {
        /**
         * An unknown or null id falls back to P720 rather than failing.
         */
        fun of(id: String?): VideoQuality = entries.firstOrNull { it.id == id } ?: P720
    }
}
