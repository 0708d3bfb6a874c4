package com.zenmerex.app.core.voice

/**
 * The agent's speech out of the loudspeaker, one implementation per platform.
 */
interface AudioPlayer {
    /** Queue one chunk of what the agent says; chunks come back to back. */
    fun play(pcm: ShortArray, rate: Int)

    /** Let what is queued finish. */
    fun drain()

    /** Drop what is queued and give the audio device back. */
    fun stop()

    /** How many frames have actually left the loudspeaker, or `null` when the
     *  platform will not tell. */
    fun playedFrames(): Long? = null

    /** Set the loudspeaker's loudness. The default does nothing. */
    fun gain(level: Float) {}
}
