package com.zenmerex.app.core.player

/** Playback behaviour at the end of the queue. */
enum class MusicRepeat {
    /** Stop after the last track. */
    Off,

    /** Loop the current track. */
    One,

    /** Loop back to the first track after the last one. */
    All,
}
