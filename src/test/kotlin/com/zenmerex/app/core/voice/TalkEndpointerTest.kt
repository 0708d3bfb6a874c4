/*
 * Feeds synthetic audio to `TalkEndpointer` in 100 ms pieces and checks which phrases come out. A
 * harmonic 140 Hz tone surrounded by silence must give exactly one phrase, with pitch found.
 * Uniform noise of similar loudness must give no pitched frames and no phrase.
 */
package com.zenmerex.app.core.voice

import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Talk mode hears phrases: a voice between pauses is one phrase; a hiss as loud is no voice. */
class TalkEndpointerTest {

    private val rate = 16_000

    /** A vowel-like sound: a 140 Hz voice with its first harmonics. */
    private fun vowel(ms: Int) = ShortArray(rate * ms / 1000) { i ->
        val t = 2 * PI * 140 * i / rate
        (6_000 * sin(t) + 3_000 * sin(2 * t) + 1_500 * sin(3 * t)).toInt().toShort()
    }

    private fun silence(ms: Int) = ShortArray(rate * ms / 1000)

    /**
     * The fixed seed makes the hiss the same on every run; values lie in [-9000, 9000).
     */
    private fun hiss(ms: Int, seed: Int) = Random(seed).let { r -> ShortArray(rate * ms / 1000) { (r.nextInt(-9_000, 9_000)).toShort() } }

    /** Feeds [audio] in 100 ms pieces, as the microphone hands it over; returns the finished phrases and the pitched frames seen. */
    private fun hear(endpointer: TalkEndpointer, audio: ShortArray): Pair<List<TalkEndpointer.Phrase>, Int> {
        val phrases = mutableListOf<TalkEndpointer.Phrase>()
        var pitched = 0
        // At 16 kHz each piece has 1600 samples, which is 100 ms.
        audio.toList().chunked(rate / 10).forEach { piece ->
            val u = endpointer.push(piece.toShortArray())
            // `pitched` gets one flag per frame, and the test counts the set ones.
            pitched += u.pitched.count { it }
            u.phrase?.let { phrases += it }
        }
        return phrases to pitched
    }

    @Test
    fun `a voice between pauses is one phrase`() {
        // The 1,600 ms of trailing silence is twice `endSilenceMs`, so the phrase is finished
        // within the audio fed.
        val (phrases, pitched) = hear(TalkEndpointer(endSilenceMs = 800), silence(500) + vowel(1_200) + silence(1_600))
        val phrase = assertNotNull(phrases.singleOrNull(), "one phrase, got ${phrases.size}")
        assertTrue(phrase.voicedMs >= 1_000, "voiced ${phrase.voicedMs} ms")
        // The voiced and pitched times must each cover at least 1,000 of the tone's 1,200 ms.
        assertTrue(phrase.pitchedMs >= 1_000, "pitched ${phrase.pitchedMs} ms")
        assertTrue(pitched > 0)
    }

    @Test
    fun `a hiss as loud as the voice is never taken for a vowel`() {
        val (phrases, pitched) = hear(TalkEndpointer(endSilenceMs = 800), silence(500) + hiss(1_200, 7) + silence(1_600))
        assertEquals(0, pitched)
        // Loud frames count as voice only near a vowel, so the hiss opens no phrase.
        assertEquals(emptyList(), phrases)
    }
}
