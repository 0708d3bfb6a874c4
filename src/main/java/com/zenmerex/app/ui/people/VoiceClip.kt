package com.zenmerex.app.ui.people

/**
 * A recorded voice line, ready to ship: IMA ADPCM WAV bytes, the duration,
 * and a 40-bar waveform for drawing the bubble.
 */
class VoiceClip(
    val bytes: ByteArray,
    val durationMs: Int,
    /** 8..255 amplitude per bar, for the play-line drawing. */
    val wave: ByteArray,
)
