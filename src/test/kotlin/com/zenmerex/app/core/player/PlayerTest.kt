/*
 * Plays a generated voice message through DesktopPlayerEngine with StandInSound as the output,
 * then inspects the captured samples and the final position. message() writes a sine wave as
 * 16-bit little-endian PCM behind a PcmWav header. play() opens the message, applies one setting,
 * plays until ended() and always releases the engine.
 */
package com.zenmerex.app.core.player

import com.zenmerex.app.core.voice.PcmWav
import com.zenmerex.app.core.voice.StandInSound
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertTrue

/** The player engine on the stand-in speaker, playing a 1.2 s, 250 Hz voice message. */
class PlayerTest {
    private val rate = 16_000
    private val hz = 250

    private fun message(): File {
        // 16,000 × 12 / 10 gives 19,200 samples. An amplitude of 10,000 stays well inside the
        // Short range.
        val samples = ShortArray(rate * 12 / 10) { i -> (10_000 * sin(2 * PI * hz * i / rate)).toInt().toShort() }
        val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it) } }.array()
        return Files.createTempFile("voice", ".wav").toFile().apply { writeBytes(PcmWav.header(pcm.size) + pcm) }
    }

    private fun play(setUp: (DesktopPlayerEngine) -> Unit): Pair<ShortArray, Long> {
        StandInSound.use()
        // The sound buffer is cleared first, so played() returns only the samples from this run.
        StandInSound.clear()
        val engine = DesktopPlayerEngine()
        try {
            engine.open(message(), PlayKind.Voice)
            setUp(engine)
            engine.play()
            val until = System.currentTimeMillis() + 10_000
            while (!engine.ended()) {
                // Gives up after 10 s, so an engine that never ends fails the test instead of
                // hanging it.
                check(System.currentTimeMillis() < until) { "the message did not finish" }
                Thread.sleep(20)
            }
            return StandInSound.played() to engine.positionMs()
        } finally {
            engine.release()
        }
    }

    private fun pitch(s: ShortArray): Double {
        // Quiet samples below 1000 are trimmed from both ends, so fade-in and fade-out do not skew
        // the count.
        val loud = s.dropWhile { abs(it.toInt()) < 1000 }.dropLastWhile { abs(it.toInt()) < 1000 }
        // A sine crosses zero twice per cycle. For example, 300 cycles give 600 crossings, and 600
        // × 16,000 / 2 / 19,200 = 250 Hz. coerceAtLeast(1) avoids dividing by zero when nothing is
        // loud.
        return loud.zipWithNext().count { (a, b) -> (a < 0) != (b < 0) } * rate / 2.0 / loud.size.coerceAtLeast(1)
    }

    @Test
    fun atDoubleSpeedAVoiceMessagePlaysInHalfTheTimeAtTheSamePitch() {
        val (played, _) = play { it.setSpeed(2f) }
        // Half of 19,200 is 9,600 samples, and the range allows about a thousand either way.
        assertTrue(played.size in 8_600..10_600, "played ${played.size} samples")
        // Double speed must not raise the pitch, so it has to stay within 10% of 250 Hz.
        assertTrue(pitch(played) in hz * 0.9..hz * 1.1, "pitch ${pitch(played)} Hz")
    }

    @Test
    fun aSeekBeforePlayingPlaysOnlyTheRestAndEndsAtTheEnd() {
        val (played, at) = play { it.seekTo(900) }
        // Starting at 900 ms of 1,200 leaves 300 ms, which is 4,800 samples at 16 kHz.
        assertTrue(played.size in 4_000..5_600, "played ${played.size} samples")
        // The position ends near the message's full 1,200 ms, not at 300 ms.
        assertTrue(at in 1_100..1_250, "ended at $at ms")
    }
}
