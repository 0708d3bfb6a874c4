/*
 * Records a 250 Hz tone from the microphone line, makes a voice clip, plays it back and checks the
 * pitch at the speaker. `StandInSound.use` makes the default lines the test-controlled ones, and
 * feeding the microphone drives `DesktopAudioRecorder`. `VoiceMaker.make` turns the recording into
 * the clip that is sent. `PlayFiles.keep` and `DesktopPlayerEngine` play the clip to the speaker,
 * whose samples are then counted. The order matters: `use` before the recorder starts, and `clear`
 * before playback, so that only playback samples are measured.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.player.DesktopPlayerEngine
import com.zenmerex.app.core.player.PlayFiles
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.ui.people.VoiceMaker
import com.zenmerex.app.ui.people.WAVE_BARS
import java.io.File
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * A voice message as the people chat makes it: recorded from the microphone (the stand-in one,
 * fed a tone), turned into a clip to send, and played back on the speaker by the player engine.
 */
class VoiceMessageTest {

    private val rate = 16_000
    private val hz = 250

    /** [ms] of a [hz] tone at [rate], at a third of full scale. */
    private fun tone(ms: Int) = ShortArray(rate * ms / 1000) { i -> (10_000 * sin(2 * PI * hz * i / rate)).toInt().toShort() }

    /** How often the signal crosses zero per second, about twice its pitch. */
    private fun crossingsPerSecond(s: ShortArray): Double {
        // Quiet samples below 1000 are trimmed at both ends so that leading and trailing silence
        // does not lower the rate.
        val loud = s.dropWhile { kotlin.math.abs(it.toInt()) < 1000 }.dropLastWhile { kotlin.math.abs(it.toInt()) < 1000 }
        val n = loud.zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }
        // A 250 Hz sine crosses zero about 500 times a second, and halving that gives 250.
        return n * rate.toDouble() / loud.size.coerceAtLeast(1)
    }

    private fun waitFor(ms: Long, what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < until) { "waited $ms ms for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun `a voice message recorded from the microphone is made into a clip and plays back`() {
        StandInSound.use()
        val dir = Files.createTempDirectory("voice-test").toFile()
        try {
            // Recording: the recorder the people chat uses, on the stand-in microphone.
            val recorder = DesktopAudioRecorder(File(dir, "rec"))
            recorder.start()
            StandInSound.feed(tone(1_200))
            waitFor(5_000, "the microphone to be read") { StandInSound.heard }
            // The recorder gets time to finish handling its last read before it is stopped.
            Thread.sleep(150)
            val recorded = assertNotNull(recorder.stop(), "the recording")
            assertEquals(null, recorder.failure)

            // The clip that goes out: IMA ADPCM with its length and waveform.
            val clip = assertNotNull(VoiceMaker.make(recorded), "the clip")
            // The clip should last about the fed 1,200 ms, within -50/+150 ms.
            assertTrue(clip.durationMs in 1_150..1_350, "length ${clip.durationMs} ms")
            assertEquals(WAVE_BARS, clip.wave.size)
            val sent = File(dir, "voice.wav").apply { writeBytes(clip.bytes) }

            // Playing it back as the player does: the received file becomes PCM in the play cache,
            // and the player engine plays it to the speaker.
            StandInSound.clear()
            val local = PlayFiles(File(dir, "play")).keep("voice-test", "voice.wav", sent)
            val engine = DesktopPlayerEngine()
            try {
                val duration = engine.open(local, PlayKind.Voice)
                assertTrue(duration in 1_150L..1_350L, "duration $duration ms")
                engine.play()
                waitFor(10_000, "the message to finish") { engine.ended() }
            } finally {
                engine.release()
            }

            val played = StandInSound.played()
            // At least 1.1 s of samples must reach the speaker: 16,000 × 11 / 10 = 17,600.
            assertTrue(played.size >= rate * 11 / 10, "played ${played.size} samples")
            // The tone survives recording, encoding and playback.
            val pitch = crossingsPerSecond(played) / 2
            // The measured pitch must lie between 225 and 275 Hz, within 10% of 250.
            assertTrue(pitch in hz * 0.9..hz * 1.1, "pitch $pitch Hz")
        } finally {
            dir.deleteRecursively()
        }
    }
}
