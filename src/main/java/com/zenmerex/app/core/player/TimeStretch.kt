package com.zenmerex.app.core.player

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Pitch-preserving time stretch (WSOLA) on interleaved 16-bit PCM.
 *
 * A speed change is a change of *tempo*, not of pitch. Hann-windowed grains
 * are overlap-added: the read cursor advances by half a window times the
 * speed, while every step writes out exactly half a window.
 *
 * Before every splice the grain start is searched within a tolerance around
 * the read cursor for the best normalised cross-correlation with the
 * continuation of the previous grain, computed on every other sample of the
 * first channel.
 */
class TimeStretch(private val rate: Int, private val channels: Int) {

    /**
     * Clearing the low bit makes the window even, so half is exact. At 44100 Hz: 1764 frames, half
     * 882, tolerance 529.
     */
    private val window = maxOf(64, (rate * WINDOW_MS / 1000) and 1.inv()) // even
    private val half = window / 2
    /** Search range for the best splice point, in frames. */
    private val tolerance = maxOf(8, rate * TOLERANCE_MS / 1000)
    private val hann = FloatArray(window) {
        (0.5 - 0.5 * cos(2.0 * PI * it / window)).toFloat()
    }

    var speed: Float = 1f
        set(v) { field = PlaybackSpeed.clamp(v) }

    // Input buffer, in frames, addressed from `inStart`.
    private var input = FloatArray(0)
    private var inFrames = 0
    private var inStart = 0L            // absolute frame index of input[0]
    private var analysis = 0.0          // fractional read cursor, frames
    /**
     * Starts at -half so that the first target is frame 0.
     */
    private var previous = -half.toLong()
    private val tail = FloatArray(half * channels)
    private var started = false

    fun reset() {
        // Speed is kept and the input array is not shrunk.
        inFrames = 0; inStart = 0; analysis = 0.0
        previous = -half.toLong(); tail.fill(0f); started = false
    }

    /** Interleaved samples in, interleaved samples out (count varies slightly). */
    fun process(pcm: ShortArray, n: Int): ShortArray {
        // At 1x, before any stretching has begun, pass the input through unchanged.
        if (speed == 1f && !started) return pcm.copyOf(n * channels)
        started = true
        append(pcm, n)

        val out = ArrayList<ShortArray>()
        while (true) {
            val centre = analysis.roundToInt().toLong()
            val target = previous + half
            // Wait until the whole search range plus a window, and the
            // target's half, are buffered.
            val need = maxOf(centre + tolerance + window, target + half)
            // Not enough input is buffered yet; leftover frames wait for the next call, so output
            // length per call varies.
            if (need > inStart + inFrames) break

            // Frames before inStart are gone, so the search never starts earlier; reads outside
            // the buffer return 0.
            val from = maxOf(inStart, centre - tolerance)
            val best = bestOffset(from, centre + tolerance, target)

            val step = ShortArray(half * channels)
            for (i in 0 until half) for (c in 0 until channels) {
                val k = i * channels + c
                // Hann halves offset by half a window sum to 1, so the tail fades out while the
                // new grain fades in.
                val v = tail[k] + at(best + i, c) * hann[i]
                // The clamp keeps overflowing sums from wrapping around.
                step[k] = v.roundToInt().coerceIn(-32768, 32767).toShort()
                tail[k] = at(best + half + i, c) * hann[half + i]
            }
            out.add(step)

            previous = best
            // Output always advances by half, input by half × speed. At 2x with half 882, the
            // cursor moves 1764 frames per 882 output frames.
            analysis += half * speed
            // Discard input no longer reachable by the next target or search range.
            drop(minOf(previous + half, maxOf(inStart, analysis.roundToInt().toLong() - tolerance)))
        }
        return if (out.isEmpty()) EMPTY else ShortArray(out.sumOf { it.size }).also { all ->
            var p = 0
            for (s in out) { s.copyInto(all, p); p += s.size }
        }
    }

    /** Start in [from]..[to] whose first half best correlates with the one at [target]. */
    private fun bestOffset(from: Long, to: Long, target: Long): Long {
        var best = from
        // -MAX_VALUE is the most negative float; ties keep the earliest start.
        var bestScore = -Float.MAX_VALUE
        for (start in from..to) {
            var corr = 0f
            // A small floor avoids division by zero on silent input.
            var energy = 1e-3f
            var i = 0
            while (i < half) { // every other sample
                val a = at(start + i, 0)
                corr += a * at(target + i, 0)
                energy += a * a
                i += 2
            }
            val score = corr / sqrt(energy)
            if (score > bestScore) { bestScore = score; best = start }
        }
        return best
    }

    private fun at(frame: Long, channel: Int): Float {
        val i = (frame - inStart).toInt()
        return if (i in 0 until inFrames) input[i * channels + channel] else 0f
    }

    private fun append(pcm: ShortArray, n: Int) {
        val needed = (inFrames + n) * channels
        // Doubling keeps repeated appends amortised.
        if (input.size < needed) input = input.copyOf(maxOf(needed, input.size * 2))
        for (i in 0 until n * channels) input[inFrames * channels + i] = pcm[i].toFloat()
        inFrames += n
    }

    private fun drop(frame: Long) {
        // Requests behind inStart or past the buffered end are clamped.
        val k = (frame - inStart).toInt().coerceIn(0, inFrames)
        if (k == 0) return
        input.copyInto(input, 0, k * channels, inFrames * channels)
        inFrames -= k
        inStart += k
    }

    companion object {
        const val WINDOW_MS = 40
        const val TOLERANCE_MS = 12
        private val EMPTY = ShortArray(0)
    }
}
