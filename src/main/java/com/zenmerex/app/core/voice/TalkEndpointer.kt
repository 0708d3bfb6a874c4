package com.zenmerex.app.core.voice

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Cuts Talk Mode's continuous audio into phrases.
 *
 * A phrase ends after [endSilenceMs] of trailing silence (1.5 s by
 * default); while the phrase's voiced part is still short the
 * threshold grows by [SHORT_EXTRA_MS].
 */
class TalkEndpointer(
    var endSilenceMs: Int = DEFAULT_END_SILENCE_MS,
) {

    /** [firstFrame] is the frame index the samples start at.
     *  [voiced] marks frames that were loud or pitched.
     *  [pitched] marks frames the pitch detector found periodic. */
    class Update(
        val started: Boolean,
        val phrase: Phrase?,
        val firstFrame: Long,
        val voiced: BooleanArray,
        val levels: FloatArray,
        val pitched: BooleanArray = BooleanArray(voiced.size),
    )

    class Phrase(
        val samples: ShortArray,
        val voicedMs: Int,
        val firstFrame: Long,
        val endpointMs: Int,
        val peakDb: Int,
        val floorDb: Int,
        val pitchedMs: Int = 0,
        /** Force-cut at max phrase length with voiced audio still
         *  following. */
        val cut: Boolean = false,
    )

    private class Frame(
        val n: Long,
        val samples: ShortArray,
        val voiced: Boolean,
        val db: Double,
        val pitched: Boolean = false,
    )

    val speaking: Boolean get() = phrase != null
    val framesFed: Long get() = frames
    val floorDb: Double get() = floor
    val phraseStart: Long? get() = phrase?.firstOrNull()?.n
    fun voicedSince(from: Long): Int =
        (phrase?.count { it.voiced && it.n >= from } ?: 0) * 20
    fun pitchedSince(from: Long): Int =
        (phrase?.count { it.pitched && it.n >= from } ?: 0) * 20
    /**
     * The noise floor, frame count, pitch history and pending samples survive a reset.
     */
    fun reset() { phrase = null; trailing.clear(); recent.clear() }

    /** Audio of the phrase and its trailing silence from frame [from]
     *  on. The buffer is left as it is. */
    fun samplesSince(from: Long): ShortArray {
        val all = (phrase.orEmpty() + trailing).filter { it.n >= from }
        val out = ShortArray(all.sumOf { it.samples.size })
        var o = 0
        for (f in all) { f.samples.copyInto(out, o); o += f.samples.size }
        return out
    }

    fun trimBefore(from: Long) {
        val p = phrase ?: return
        p.removeAll { it.n < from }
        // An emptied phrase closes entirely, with its trailing silence and start window.
        if (p.isEmpty()) reset()
    }

    /**
     * This returns null when no phrase is open, or when the open one has too little voice. In the
     * second case the phrase is still cleared.
     */
    fun cut(): Phrase? = if (phrase != null) take() else null

    private val pitch = VoicePitch()
    private var floor = -60.0
    private var pending = ShortArray(0)
    private val recent = ArrayDeque<Frame>()
    private var phrase: ArrayList<Frame>? = null
    private val trailing = ArrayList<Frame>()
    private var frames = 0L
    private var lastPitched = -1_000L
    /** While set, the noise floor only follows quieter frames down,
     *  never up. */
    var roomHeld = false

    /**
     * Input need not be a whole number of frames. Leftover samples wait in pending for the next
     * call, so 500 samples give one frame now and keep 180.
     */
    fun push(samples: ShortArray): Update {
        val all = if (pending.isEmpty()) samples else pending + samples
        val whole = (all.size / FRAME) * FRAME
        pending = all.copyOfRange(whole, all.size)

        val first = frames
        val nFrames = whole / FRAME
        val voiced = BooleanArray(nFrames)
        val levels = FloatArray(nFrames)
        val pitched = BooleanArray(nFrames)
        var started = false
        var ended: Phrase? = null

        var o = 0
        while (o < whole) {
            val samples = all.copyOfRange(o, o + FRAME)
            val db = frameDb(samples)
            val index = frames++
            // The pitch detector gets a lower bar than the energy gate.
            val vowel = pitch.push(samples, db > maxOf(floor + PITCHED_MARGIN_DB, MIN_SPEECH_DB))
            if (vowel) lastPitched = index
            val loud = db > maxOf(floor + MARGIN_DB, MIN_SPEECH_DB)
            // Loud or pitched frames count as voice only within
            // SPEECH_SPAN_FRAMES of the last pitched frame.
            val voice = (loud || vowel) && index - lastPitched <= SPEECH_SPAN_FRAMES
            val f = Frame(index, samples, voice, db, pitched = vowel)
            // The update reports raw loud-or-pitched frames, without the span rule that
            // Frame.voiced applies.
            voiced[o / FRAME] = loud || vowel
            levels[o / FRAME] = db.toFloat()
            pitched[o / FRAME] = f.pitched

            // Voiced frames never move the floor. It falls toward quieter frames at 10% per frame
            // and rises toward louder ones at 1%, so short noises barely lift it.
            if (!voice && (db < floor || !roomHeld)) {
                floor += (db - floor) * if (db < floor) 0.1 else 0.01
            }
            floor = floor.coerceIn(-75.0, -30.0)

            val p = phrase
            if (p == null) {
                recent.addLast(f)
                // The window keeps 6 frames for the start test plus 16 frames (320 ms) of lead-in,
                // 22 frames in all.
                while (recent.size > START_WINDOW + PREROLL_MS / 20) recent.removeFirst()
                if (recent.toList().takeLast(START_WINDOW).count { it.voiced } >= START_FRAMES) {
                    // The whole window, lead-in included, opens the phrase.
                    phrase = ArrayList(recent)
                    recent.clear()
                    trailing.clear()
                    started = true
                }
            } else {
                if (voice) {
                    // Voice resumed: the pause joins the phrase body.
                    p.addAll(trailing); trailing.clear(); p.add(f)
                } else trailing.add(f)
                val voicedMs = p.count { it.voiced } * 20
                val short = voicedMs < SHORT_PHRASE_VOICED_MS
                val silence = trailing.size * 20
                // At the default this means 75 quiet frames, or 90 frames while under 800 ms of
                // the phrase is voiced.
                val needed = endSilenceMs + if (short) SHORT_EXTRA_MS else 0
                if (silence >= needed) {
                    take()?.let { ended = it }
                } else if ((p.size + trailing.size) * 20 >= MAX_PHRASE_MS) {
                    split()?.let { ended = it }
                }
            }
            o += FRAME
        }
        return Update(started, ended, first, voiced, levels, pitched)
    }

    /** Force-cut at the longest pause within the last [SPLIT_LOOK_MS].
     *  Voiced audio after the cut stays as the open phrase, the quiet
     *  after it as trailing silence. */
    private fun split(): Phrase? {
        val all = (phrase.orEmpty()) + trailing
        var cutAt = all.size
        var deepest = 0
        // The search covers at most the last 300 frames.
        val from = (all.size - SPLIT_LOOK_MS / 20).coerceAtLeast(0)
        var run = 0
        for (i in from until all.size) {
            run = if (all[i].voiced) 0 else run + 1
            // Using >= lets a later pause of equal length win. The cut falls mid-pause, so a
            // 5-frame run ending at i cuts at i - 2.
            if (run >= SPLIT_MIN_PAUSE_FRAMES && run >= deepest) {
                deepest = run; cutAt = i - run / 2
            }
        }
        // With no pause of 3 frames, cutAt stays at the end. Everything becomes head and the state
        // is reset.
        val head = all.subList(0, cutAt)
        val pause = all.subList(cutAt, all.size)
        val voicedMs = head.count { it.voiced } * 20
        val lastVoiced = pause.indexOfLast { it.voiced }
        val hasTail = lastVoiced >= 0
        // A head with under 200 ms of voice is dropped, but the tail after it is still kept.
        val phrase = if (voicedMs >= MIN_VOICED_MS) {
            phraseOf(head, endpointMs = 0, cut = hasTail)
        } else null
        if (!hasTail) { reset(); return phrase }
        this.phrase = ArrayList(pause.subList(0, lastVoiced + 1))
        trailing.clear(); trailing.addAll(pause.subList(lastVoiced + 1, pause.size))
        return phrase
    }

    /** Samples come from [parts]; the phrase's stats from [body]. */
    private fun phraseOf(
        parts: List<Frame>, endpointMs: Int, cut: Boolean = false,
        body: List<Frame> = parts,
    ): Phrase {
        val samples = ShortArray(parts.sumOf { it.samples.size })
        var o = 0
        for (f in parts) { f.samples.copyInto(samples, o); o += f.samples.size }
        return Phrase(
            samples = samples,
            voicedMs = body.count { it.voiced } * 20,
            firstFrame = body.first().n,
            endpointMs = endpointMs,
            peakDb = body.maxOf { it.db }.toInt(),
            floorDb = floor.toInt(),
            pitchedMs = body.count { it.pitched } * 20,
            cut = cut,
        )
    }

    private fun take(): Phrase? {
        val body = phrase.orEmpty()
        val voicedMs = body.count { it.voiced } * 20
        // With no voiced frame this falls back to frames, and the result below clamps to 0.
        val last = body.lastOrNull { it.voiced }?.n ?: frames
        val phrase = if (voicedMs >= MIN_VOICED_MS && body.isNotEmpty()) {
            // Only a short tail of the trailing silence goes with the
            // audio; the stats cover the body alone.
            phraseOf(
                body + trailing.take(TAIL_MS / 20),
                endpointMs = ((frames - 1 - last) * 20).toInt().coerceAtLeast(0),
                body = body,
            )
        } else null
        // The open phrase is cleared even when it is dropped as noise.
        reset()
        return phrase
    }

    companion object {
        const val FRAME = 320  // 20 ms at 16 kHz mono
        const val DEFAULT_END_SILENCE_MS = 1500
        /** Choices for [endSilenceMs]. */
        val END_SILENCES_MS = listOf(900, 1200, 1500, 2000, 2500, 3000, 4000)
        /** Pause-continue timer choices. */
        val CONTINUES_MS = listOf(0, 1000, 2000, 3000)
        const val DEFAULT_CONTINUE_MS = 2000

        const val PREROLL_MS = 320                  // lead-in kept before a phrase
        const val TAIL_MS = 320                     // and a little tail
        const val START_FRAMES = 4                  // 80 ms of voice opens a phrase
        const val START_WINDOW = 6                  // voicing within 120 ms counts
        const val MIN_VOICED_MS = 200               // below this: noise, drop it
        const val SHORT_PHRASE_VOICED_MS = 800      // below this: give the user more time
        const val SHORT_EXTRA_MS = 300
        const val MAX_PHRASE_MS = 28_000            // force a split at this length
        const val SPLIT_LOOK_MS = 6_000
        const val SPLIT_MIN_PAUSE_FRAMES = 3
        const val MARGIN_DB = 10.0
        /** Margin over the floor above which the pitch detector is
         *  gated open. */
        const val PITCHED_MARGIN_DB = 4.0
        /** How many frames after the last pitched one a loud frame
         *  still counts as voice. */
        const val SPEECH_SPAN_FRAMES = 8
        /** Frames quieter than this are never loud and never gate the
         *  pitch detector open. */
        const val MIN_SPEECH_DB = -52.0

        fun frameDb(frame: ShortArray, from: Int = 0, size: Int = frame.size - from): Double {
            if (size <= 0) return -100.0
            var sum = 0.0
            val end = from + size
            for (i in from until end) {
                val s = frame[i].toDouble()
                sum += s * s
            }
            val rms = sqrt(sum / size)
            // The result is in dB relative to full scale. An RMS of 327.68 gives -40 dB, and
            // digital silence gives -100.
            return if (rms <= 0.0) -100.0 else 20 * log10(rms / 32768)
        }
    }
}
