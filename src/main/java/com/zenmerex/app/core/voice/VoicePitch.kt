/*
 * Decides whether a 20 ms frame of 16 kHz audio is voiced by correlating the frame, joined to the
 * one before it, with shifted copies of itself. push keeps only the last frame between calls, so
 * frames must arrive in order.
 */
package com.zenmerex.app.core.voice

import kotlin.math.sqrt

/**
 * The pitch detector of [TalkEndpointer]: tells whether a 20 ms frame of 16 kHz speech is
 * periodic, as a vowel is. It looks at the frame together with the one before it (kept as its
 * history), by normalized autocorrelation over lags for 70-400 Hz.
 */
internal class VoicePitch(private val rate: Int = 16_000) {
    private var last = ShortArray(0)

    /** Takes the next frame; [open] is false when the frame is too quiet to count. */
    fun push(frame: ShortArray, open: Boolean): Boolean {
        val window = last + frame
        last = frame
        // The previous frame is stored even for quiet frames. On the first call the window is one
        // 320-sample frame, which is below 2 × 228 = 456 samples, so the result is false.
        if (!open || window.size < 2 * maxLag) return false
        val x = DoubleArray(window.size) { window[it].toDouble() }
        val mean = x.average()
        for (i in x.indices) x[i] -= mean
        var best = 0.0
        for (lag in minLag..maxLag) {
            var xy = 0.0; var xx = 0.0; var yy = 0.0
            for (i in 0 until x.size - lag) {
                xy += x[i] * x[i + lag]; xx += x[i] * x[i]; yy += x[i + lag] * x[i + lag]
            }
            if (xx > 0 && yy > 0) best = maxOf(best, xy / sqrt(xx * yy))
        }
        return best >= PERIODIC
    }

    /**
     * At 16 kHz these bounds are 40 and 228 samples: the periods of 400 Hz and 70 Hz.
     */
    private val minLag = rate / 400
    private val maxLag = rate / 70

    private companion object {
        /** Correlation at the best lag from which a frame counts as periodic. */
        const val PERIODIC = 0.6
    }
}
