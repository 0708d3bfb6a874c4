package com.zenmerex.app.core.voice

import kotlin.math.log10
import kotlin.math.max

/**
 * Decides whether the microphone heard a person speaking over the assistant's playback.
 *
 * The power of each played block is kept as a reference. An adaptive filter predicts
 * the microphone power from that reference. A voiced frame counts as evidence of a
 * person when it is louder than the prediction by more than the learned spread plus
 * a margin.
 */
class EchoGate {
    private val ref = ArrayDeque<Double>()
    private var refBase = 0L
    private var partBlock = -1L
    private var partSum = 0.0
    private var partCount = 0
    private val w = DoubleArray(TAPS)
    private var learned = 0
    private val spreads = ArrayDeque<Double>()

    private class Heard(
        val frameIndex: Long,
        val evidence: Boolean,
        val voiced: Boolean,
        val pitched: Boolean,
    )

    private val window = ArrayDeque<Heard>()
    /**
     * Starts far in the past so early frames are not held back by QUIET_AFTER_PERSON.
     */
    private var lastEvidence = -1000L
    private var frame = 0L
    private var headBlock = 0L

    /** Frame index where the detected speech began, or null if none yet. */
    var personFrom: Long? = null
        private set

    val ready: Boolean
        get() = learned >= READY_FRAMES

    /**
     * Say how loud the music is right now. Call this on every block the speaker plays.
     *
     * @param pcm one block, 16-bit mono.
     * @param rate the playback sample rate.
     * @param firstSample the playback position of `pcm[0]`.
     */
    fun played(pcm: ShortArray, rate: Int, firstSample: Long) {
        // One reference block is 20ms of playback.
        val block = rate / 50
        if (block <= 0) return
        var i = 0
        while (i < pcm.size) {
            // Blocks are numbered by absolute playback position; at 48000 Hz a block is 960
            // samples.
            val b = (firstSample + i) / block
            if (b != partBlock) { flushPart(); partBlock = b }
            val s = pcm[i] / 32768.0
            partSum += s * s; partCount++
            i++
        }
        // A partial block stays pending across calls until it fills or the block index changes.
        if (partCount >= block) flushPart()
    }

    private fun flushPart() {
        // Once the reference holds blocks, a block older than refBase is discarded.
        if (partBlock >= 0 && partCount > 0 && (ref.isEmpty() || partBlock >= refBase)) {
            val power = partSum / partCount
            if (ref.isEmpty()) refBase = partBlock
            // Fill any gap with silence.
            while (refBase + ref.size < partBlock) ref.addLast(0.0)
            // Max, not average, when a block is written twice.
            if (partBlock >= refBase + ref.size) ref.addLast(power) else {
                val idx = (partBlock - refBase).toInt()
                ref[idx] = maxOf(ref[idx], power)
            }
            // Drop history the filter can no longer reach.
            while (ref.size > KEEP_BLOCKS && refBase < headBlock - TAPS - LOOKAHEAD) { ref.removeFirst(); refBase++ }
            // Hard cap: 6000 blocks of 20ms is 120 s of playback.
            while (ref.size > MAX_BLOCKS) { ref.removeFirst(); refBase++ }
            partCount = 0; partSum = 0.0
        } else { partCount = 0; partSum = 0.0 }
    }

    /** Forgets the playback reference. */
    fun restart() { ref.clear(); refBase = 0; headBlock = 0; partBlock = -1; partCount = 0; partSum = 0.0 }

    /** Forgets the detected speech and the recent frames. */
    fun clear() {
        personFrom = null
        window.clear()
    }

    private fun refAt(block: Long): Double {
        val i = block - refBase
        return if (i >= 0 && i < ref.size) ref[i.toInt()] else 0.0
    }

    /**
     * Say what the microphone heard in this frame, and be told whether it is evidence
     * of a person rather than the playback.
     *
     * @param n the frame index.
     * @param head the playback position matching this frame, if known.
     */
    fun heard(
        n: Long,
        power: Double,
        voiced: Boolean,
        pitched: Boolean,
        head: Long?,
        rate: Int,
    ): Boolean {
        frame = n
        val block = rate / 50
        val depth = if (head != null && block > 0) head / block else null
        if (depth != null) headBlock = depth
        // Tap k reads the reference block LOOKAHEAD−k past the head, so tap 0 is two blocks ahead
        // of it; with no head, or outside the kept history, taps read 0.
        val xs = DoubleArray(TAPS) { if (depth != null) refAt(depth + LOOKAHEAD - it) else 0.0 }

        var l2 = 0.0; var s1 = 0.0; var yhat = 0.0
        for (k in 0 until TAPS) { l2 += xs[k] * xs[k]; s1 += xs[k]; yhat += w[k] * xs[k] }

        // With no reference, yhat is 0 and db gives −120, so any audible frame has a large
        // residual.
        val residual = db(power) - db(yhat)
        val playing = s1 > REF_ACTIVE
        // Spread is the 90th percentile of up to SPREAD_FRAMES residuals, DEFAULT_SPREAD_DB until
        // 20 exist, and never below MIN_SPREAD_DB.
        val spread = (if (spreads.size >= 20) percentile(spreads, 0.9) else DEFAULT_SPREAD_DB).coerceAtLeast(MIN_SPREAD_DB)
        val louderThanRoom = power > MIN_POWER && residual > spread + MARGIN_DB

        val evidence = voiced && ready && louderThanRoom
        if (evidence) lastEvidence = n
        val tapOpen = !ready || residual < spread
        // Adapt only while playback is active, at least QUIET_AFTER_PERSON frames after the last
        // evidence, and, once ready, only on frames within the spread, so a person's voice does
        // not train the filter.
        val converging = playing && n - lastEvidence > QUIET_AFTER_PERSON && tapOpen
        if (converging) {
            // Normalized LMS: the step is divided by the reference's own energy; the
            // +1e-18 keeps a silent reference from dividing by zero.
            val err = power - yhat
            val mu = if (ready) MU else MU_START
            for (k in 0 until TAPS) w[k] = max(0.0, w[k] + mu * err * xs[k] / (l2 + 1e-18))
            // Weights are kept non-negative.
            learned++
            if (learned > 25) { spreads.addLast(residual); while (spreads.size > SPREAD_FRAMES) spreads.removeFirst() }
        }
        val voicedSpeech = evidence && pitched
        window.addLast(Heard(n, evidence, voiced, voicedSpeech))
        while (window.size > WINDOW_FRAMES) window.removeFirst()

        // Set once, to the oldest evidence frame still in the window; it stays until clear().
        if (personFrom == null && speech()) personFrom = window.first { it.evidence }.frameIndex
        return evidence
    }

    /** Whether the recent frames look like a person speaking. */
    private fun speech(): Boolean {
        val onsets = window.filter { it.evidence }
        if (onsets.size < PERSON_FRAMES || window.count { it.voiced } < VOICED_FRAMES) return false
        val span = onsets.last().frameIndex - onsets.first().frameIndex + 1
        if (span < PERSON_SPAN_FRAMES) return false
        var run = 0; var longest = 0; var syllables = 0
        var lastPitched = -10L
        // Count runs of pitched frames; a run reaching SYLLABLE_FRAMES is one syllable.
        for (f in window) {
            if (!f.pitched) continue
            // A gap of one unpitched frame (index difference 2) continues the run.
            run = if (f.frameIndex - lastPitched <= 2) run + 1 else 1
            lastPitched = f.frameIndex
            // Counted only when the run reaches exactly SYLLABLE_FRAMES, so a long run is one
            // syllable.
            if (run == SYLLABLE_FRAMES) syllables++
            longest = maxOf(longest, run)
        }
        if (syllables >= SYLLABLES) return true
        if (longest >= LONG_VOWEL_FRAMES) return true
        return false
    }

    companion object {
        const val TAPS = 28
        const val LOOKAHEAD = 2
        const val KEEP_BLOCKS = 250
        const val MAX_BLOCKS = 6000
        const val MU = 0.05
        const val MU_START = 0.3
        const val READY_FRAMES = 50
        const val REF_ACTIVE = 1e-05
        const val SPREAD_FRAMES = 150
        const val DEFAULT_SPREAD_DB = 6.0
        const val MIN_SPREAD_DB = 3.0
        const val MARGIN_DB = 5.0
        const val WINDOW_FRAMES = 30
        const val PERSON_FRAMES = 6
        const val PERSON_SPAN_FRAMES = 10
        const val VOICED_FRAMES = 8
        const val SYLLABLE_FRAMES = 3
        const val SYLLABLES = 2
        const val LONG_VOWEL_FRAMES = 8
        const val QUIET_AFTER_PERSON = 10
        const val MIN_POWER = 1e-06

        /**
         * Power 0.01 gives −20 dB; at or below 1e-12 the result is floored at −120.
         */
        fun db(power: Double): Double = if (power <= 1e-12) -120.0 else 10 * log10(power)

        /** Mean square of 16-bit samples scaled to [-1, 1). */
        fun power(pcm: ShortArray): Double {
            if (pcm.isEmpty()) return 0.0
            var sum = 0.0
            for (s in pcm) {
                val v = s / 32768.0
                sum += v * v
            }
            return sum / pcm.size
        }

        private fun percentile(values: Collection<Double>, q: Double): Double {
            val sorted = values.sorted()
            // With 150 values and q = 0.9, this is sorted[134].
            return sorted[((sorted.size - 1) * q).toInt()]
        }
    }
}
