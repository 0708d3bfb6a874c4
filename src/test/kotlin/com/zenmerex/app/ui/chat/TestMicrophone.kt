/*
 * Registers a Java Sound MixerProvider whose single mixer hands out capture lines fed from bytes
 * held in the companion. A test calls use to make this mixer the default TargetDataLine, then
 * calls feed with PCM, or with the bytes from tone, to fill pending; the code under test then
 * reads from the line. Each TestLine.read sleeps for the time the requested bytes would take to
 * record, drains up to that many bytes from pending through take, and pads the rest with zeros.
 * MIXER and pending are shared by every line, so fed audio goes to whichever line reads first.
 */
package com.zenmerex.app.ui.chat

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import javax.sound.sampled.spi.MixerProvider
import kotlin.math.PI
import kotlin.math.sin

/**
 * A stand-in microphone for machines without one: a Java Sound mixer whose capture line plays
 * back what the test [feed]s, then silence, at the pace of a real microphone. The program picks
 * it the way it picks any microphone ([javax.sound.sampled.AudioSystem.getTargetDataLine]);
 * [use] makes it the default capture device.
 */
class TestMicrophone : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = arrayOf(INFO)

    /**
     * Only the one INFO object is accepted; any other Mixer.Info, null included, throws
     * IllegalArgumentException.
     */
    override fun getMixer(info: Mixer.Info?): Mixer = if (info == INFO) MIXER else throw IllegalArgumentException("$info")

    companion object {
        const val NAME = "Test microphone"
        private val INFO = object : Mixer.Info(NAME, "tests", "stand-in microphone", "1") {}
        private val MIXER = TestMixer()
        // Holds the bytes not yet read. feed replaces it whole, so a second feed discards whatever
        // the first left unread.
        @Volatile private var pending = ByteArray(0)

        /** The default capture device becomes this microphone. */
        fun use() {
            // The value uses Java Sound's provider-class#mixer-name form, so AudioSystem resolves
            // a default TargetDataLine request to this provider and the mixer named NAME.
            System.setProperty("javax.sound.sampled.TargetDataLine", "${TestMicrophone::class.java.name}#$NAME")
        }

        /** What the microphone hears next: 16 kHz mono 16-bit little-endian samples. */
        fun feed(pcm: ByteArray) {
            pending = pcm
        }

        /** [ms] of a [hz] tone, as the microphone would hear a voice. */
        fun tone(ms: Int, hz: Double = 220.0): ByteArray {
            // At 16 000 samples per second one millisecond is 16 samples, so tone(100) gives 1600
            // samples, or 3200 bytes.
            val samples = 16 * ms
            val out = ByteArray(samples * 2)
            for (i in 0 until samples) {
                // An amplitude of 12 000 keeps every sample inside the signed 16-bit range of ±32
                // 767.
                val v = (sin(2 * PI * hz * i / 16_000) * 12_000).toInt()
                // The low byte comes first for little-endian. Masking with 0xFF keeps the
                // two's-complement bits of negative samples, so -1 is written as 0xFF, 0xFF.
                out[2 * i] = (v and 0xFF).toByte()
                out[2 * i + 1] = (v shr 8 and 0xFF).toByte()
            }
            return out
        }

        // Hands out at most max bytes from the front of pending and keeps the rest. With 5000
        // bytes pending and max 3200, it returns 3200 and leaves 1800; an empty pending gives an
        // empty array.
        internal fun take(max: Int): ByteArray {
            val now = pending
            val n = minOf(max, now.size)
            pending = now.copyOfRange(n, now.size)
            return now.copyOf(n)
        }
    }
}

private class TestMixer : Mixer {
    private val lineInfo = DataLine.Info(TargetDataLine::class.java, AudioFormat(16_000f, 16, 1, true, false))
    /**
     * Built from a fresh provider, so the mixer reports the same INFO object that getMixer
     * compares against.
     */
    override fun getMixerInfo(): Mixer.Info = TestMicrophone().mixerInfo[0]
    override fun getSourceLineInfo(): Array<Line.Info> = emptyArray()
    override fun getTargetLineInfo(): Array<Line.Info> = arrayOf(lineInfo)
    override fun getSourceLineInfo(info: Line.Info?): Array<Line.Info> = emptyArray()
    override fun getTargetLineInfo(info: Line.Info?): Array<Line.Info> = if (isLineSupported(info)) arrayOf(lineInfo) else emptyArray()
    /**
     * Passes a request for TargetDataLine or any of its supertypes, such as DataLine or Line, and
     * rejects source lines and null.
     */
    override fun isLineSupported(info: Line.Info?): Boolean = info != null && info.lineClass.isAssignableFrom(TargetDataLine::class.java)
    /**
     * Every call returns a new TestLine whatever info asks for, and all such lines read from the
     * same pending bytes.
     */
    override fun getLine(info: Line.Info?): Line = TestLine(lineInfo)
    override fun getMaxLines(info: Line.Info?): Int = AudioSystemNotSpecified
    override fun getSourceLines(): Array<Line> = emptyArray()
    override fun getTargetLines(): Array<Line> = emptyArray()
    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) = throw IllegalArgumentException()
    override fun unsynchronize(lines: Array<out Line>?) = Unit
    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean) = false
    override fun getLineInfo(): Line.Info = Line.Info(Mixer::class.java)
    override fun open() = Unit
    override fun close() = Unit
    override fun isOpen() = true
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?) = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException()
    override fun addLineListener(listener: LineListener?) = Unit
    override fun removeLineListener(listener: LineListener?) = Unit
}

/**
 * Same value as AudioSystem.NOT_SPECIFIED; returned for the line limit and for the level.
 */
private const val AudioSystemNotSpecified = -1

/** The capture line: what was fed, then silence, 100 ms per 3200 bytes. */
private class TestLine(private val info: DataLine.Info) : TargetDataLine {
    /**
     * Volatile because close may run on another thread while read is asleep.
     */
    @Volatile private var open = false
    @Volatile private var running = false
    private val format = AudioFormat(16_000f, 16, 1, true, false)
    /**
     * Counts the frames read so far; one frame is one 2-byte mono sample.
     */
    private var frames = 0L

    /**
     * The requested format and buffer size are ignored, and the line always delivers its fixed 16
     * kHz mono 16-bit format.
     */
    override fun open(format: AudioFormat?, bufferSize: Int) = open(format)
    override fun open(format: AudioFormat?) {
        open = true
    }
    override fun open() {
        open = true
    }
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (!open) return 0
        // 16 kHz 16-bit mono is 32 bytes per millisecond, so a 3200-byte read sleeps 100 ms and
        // paces reads like a live microphone.
        Thread.sleep(len / 32L)
        // Checked again after the sleep, so a line closed in the meantime returns 0 instead of
        // taking fed audio.
        if (!open) return 0
        val fed = TestMicrophone.take(len)
        fed.copyInto(b, off)
        // Zeros the rest of the requested range, so once pending runs dry the reader gets silence
        // and not stale buffer bytes.
        b.fill(0, off + fed.size, off + len)
        frames += len / 2
        // Always reports the full len, so a reader of an open line never sees a short read.
        return len
    }
    override fun drain() = Unit
    override fun flush() = Unit
    override fun start() {
        running = true
    }
    override fun stop() {
        running = false
    }
    override fun isRunning() = running
    override fun isActive() = running
    override fun getFormat(): AudioFormat = format
    override fun getBufferSize() = 32_000
    /**
     * Reports a constant 100 ms of audio ready, however much has been fed.
     */
    override fun available() = 3_200
    override fun getFramePosition() = frames.toInt()
    override fun getLongFramePosition() = frames
    /**
     * Converts frames to microseconds at 16 000 frames per second: after one 3200-byte read, 1600
     * frames give 100 000 µs.
     */
    override fun getMicrosecondPosition() = frames * 1_000_000 / 16_000
    override fun getLevel() = AudioSystemNotSpecified.toFloat()
    override fun getLineInfo(): Line.Info = info
    override fun close() {
        open = false
        running = false
    }
    override fun isOpen() = open
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?) = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException()
    override fun addLineListener(listener: LineListener?) = Unit
    override fun removeLineListener(listener: LineListener?) = Unit
}
