package com.zenmerex.app.ui.people

/** Bars drawn in a voice note's waveform. */
const val WAVE_BARS = 40

/** Voice note length bounds, in milliseconds. */
const val VOICE_MIN_MS = 500
/**
 * 600 000 ms is 600 seconds, 1 200 times the minimum.
 */
const val VOICE_MAX_MS = 600_000 // 10 min
