/*
 * Supplies `javax.sound` with a mixer whose two lines the tests control: a microphone and a
 * speaker. `StandInMixer` hands out one shared `StandInMic` and one shared `StandInSpeaker`, and
 * both extend `StandInLine` for open/close, running state and frame counting. The microphone's
 * `read` blocks on the shared lock until a test's `feed` adds bytes, or until the line is stopped
 * or closed. The speaker's `write` keeps every byte it receives. Samples cross both ends as 16-bit
 * little-endian mono. `use` must be called before the program asks `AudioSystem` for its default
 * lines.
 */
package com.zenmerex.app.core.voice

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import javax.sound.sampled.spi.MixerProvider

/**
 * Stands in for a sound card in the tests: the program picks its microphone and speaker through
 * `javax.sound` ([javax.sound.sampled.AudioSystem]), and this provider (registered in
 * `META-INF/services`) offers one mixer whose microphone plays back what a test [feed]s it and
 * whose speaker keeps what the program [played]. A test selects it with the JDK's own default-line
 * properties ([use]), so it is picked on machines with and without sound hardware.
 */
class StandInSound : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = arrayOf(StandInMixer.info)
    /**
     * A null info asks for the default mixer, which is this one.
     */
    override fun getMixer(info: Mixer.Info?): Mixer =
        if (info == null || info == StandInMixer.info) StandInMixer else throw IllegalArgumentException("$info")

    companion object {
        /** Makes the stand-in the default microphone and speaker of `AudioSystem`. */
        fun use() {
            // A value of the form "#name" makes `AudioSystem` pick the default line from the mixer
            // with that name.
            System.setProperty("javax.sound.sampled.TargetDataLine", "#" + StandInMixer.NAME)
            System.setProperty("javax.sound.sampled.SourceDataLine", "#" + StandInMixer.NAME)
        }

        /** What the microphone hears next: 16-bit mono samples. */
        fun feed(samples: ShortArray) = StandInMixer.mic.feed(samples)

        /** Whether everything fed so far has been read by the program. */
        val heard: Boolean get() = StandInMixer.mic.drained

        /** Everything the program wrote to the speaker since [clear], as 16-bit mono samples. */
        fun played(): ShortArray = StandInMixer.speaker.samples()

        fun clear() = StandInMixer.speaker.clear()
    }
}

private object StandInMixer : Mixer {
    const val NAME = "Stand-in sound"
    val info = object : Mixer.Info(NAME, "tests", "a microphone fed by the test and a speaker it listens to", "1") {}
    val mic = StandInMic()
    val speaker = StandInSpeaker()
    /**
     * The microphone is fixed at 16 kHz, 16-bit, mono, signed and little-endian.
     */
    private val micInfo = DataLine.Info(TargetDataLine::class.java, AudioFormat(16_000f, 16, 1, true, false))
    /**
     * The speaker takes signed 16-bit mono at any sample rate, with two bytes per frame.
     */
    private val speakerInfo = DataLine.Info(SourceDataLine::class.java, AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 16, 1, 2, ANY, false))

    override fun getMixerInfo(): Mixer.Info = info
    override fun getSourceLineInfo(): Array<Line.Info> = arrayOf(speakerInfo)
    override fun getTargetLineInfo(): Array<Line.Info> = arrayOf(micInfo)
    override fun getSourceLineInfo(info: Line.Info?): Array<Line.Info> = if (info == null || speakerInfo.matches(info)) arrayOf(speakerInfo) else emptyArray()
    override fun getTargetLineInfo(info: Line.Info?): Array<Line.Info> = if (info == null || micInfo.matches(info)) arrayOf(micInfo) else emptyArray()
    /**
     * Only the line's class is checked here; the requested format plays no part.
     */
    override fun isLineSupported(info: Line.Info): Boolean =
        info.lineClass.isAssignableFrom(TargetDataLine::class.java) || info.lineClass.isAssignableFrom(SourceDataLine::class.java)
    /**
     * Every request returns the same two line objects, so only one microphone and one speaker can
     * exist at a time.
     */
    override fun getLine(info: Line.Info): Line = when {
        info.lineClass.isAssignableFrom(TargetDataLine::class.java) -> mic
        info.lineClass.isAssignableFrom(SourceDataLine::class.java) -> speaker
        else -> throw IllegalArgumentException("$info")
    }
    override fun getMaxLines(info: Line.Info): Int = 1
    override fun getSourceLines(): Array<Line> = if (speaker.isOpen) arrayOf(speaker) else emptyArray()
    override fun getTargetLines(): Array<Line> = if (mic.isOpen) arrayOf(mic) else emptyArray()
    /**
     * Line synchronization is not supported, so both calls throw.
     */
    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) = throw IllegalArgumentException()
    override fun unsynchronize(lines: Array<out Line>?) = throw IllegalArgumentException()
    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean) = false
    override fun getLineInfo(): Line.Info = Line.Info(Mixer::class.java)
    override fun open() {}
    override fun close() {}
    /**
     * The mixer counts as always open, so its `open` and `close` do nothing.
     */
    override fun isOpen(): Boolean = true
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?) = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException()
    override fun addLineListener(listener: LineListener?) {}
    override fun removeLineListener(listener: LineListener?) {}
}

/** Any rate: a speaker line of this mixer takes whatever rate it is opened with. */
private const val ANY = AudioSystem.NOT_SPECIFIED.toFloat()

/** The common part of both lines: open/close and the running state, with no controls. */
private abstract class StandInLine(private val info: Line.Info) : DataLine {
    // The format stays at 16 kHz mono until a line is opened with another one.
    @Volatile protected var lineFormat = AudioFormat(16_000f, 16, 1, true, false)
    @Volatile private var opened = false
    @Volatile private var running = false
    // Reading, writing and feeding lock this object, and `close` and `stop` notify it to wake a
    // blocked `read`.
    protected val lock = Object()
    @Volatile protected var frames = 0L

    // Opening with a format resets the frame count to zero.
    protected fun openAt(format: AudioFormat) { lineFormat = format; frames = 0; opened = true }
    override fun open() { opened = true }
    override fun close() { synchronized(lock) { opened = false; running = false; lock.notifyAll() } }
    override fun isOpen(): Boolean = opened
    override fun start() { running = true }
    override fun stop() { synchronized(lock) { running = false; lock.notifyAll() } }
    override fun isRunning(): Boolean = running
    override fun isActive(): Boolean = running
    override fun drain() {}
    override fun flush() {}
    override fun getFormat(): AudioFormat = lineFormat
    // The buffer holds 200 ms of 16-bit mono: at 16,000 Hz that is 16000 / 5 × 2 = 6400 bytes.
    override fun getBufferSize(): Int = lineFormat.sampleRate.toInt() / 5 * 2
    // The line always reports its whole buffer as available.
    override fun available(): Int = bufferSize
    override fun getFramePosition(): Int = frames.toInt()
    override fun getLongFramePosition(): Long = frames
    // At 16 kHz, 16,000 frames give 1,000,000 µs. A rate below 1, such as the unspecified -1, is
    // treated as 1, so the division never fails.
    override fun getMicrosecondPosition(): Long = frames * 1_000_000L / lineFormat.sampleRate.toLong().coerceAtLeast(1)
    override fun getLevel(): Float = ANY
    override fun getLineInfo(): Line.Info = info
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?) = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException()
    override fun addLineListener(listener: LineListener?) {}
    override fun removeLineListener(listener: LineListener?) {}
}

/** The microphone: hands out what was fed, then waits (as a real one does) until stopped. */
private class StandInMic : StandInLine(Line.Info(TargetDataLine::class.java)), TargetDataLine {
    private val queue = java.io.ByteArrayOutputStream()
    private var at = 0

    fun feed(samples: ShortArray) = synchronized(lock) {
        // Each sample is written low byte first, so 0x1234 becomes 0x34, then 0x12.
        for (s in samples) { queue.write(s.toInt() and 0xFF); queue.write(s.toInt() shr 8 and 0xFF) }
        lock.notifyAll()
    }

    /**
     * True once every fed byte has been read, and also when nothing was fed.
     */
    val drained: Boolean get() = synchronized(lock) { at >= queue.size() }

    override fun open(format: AudioFormat, bufferSize: Int) = openAt(format)
    override fun open(format: AudioFormat) = openAt(format)

    override fun read(b: ByteArray, off: Int, len: Int): Int = synchronized(lock) {
        // `read` waits in 20 ms slices while the line is open and running and has no unread bytes.
        while (isOpen && isRunning && at >= queue.size()) lock.wait(20)
        // A stopped or closed line returns 0 bytes, which ends a reader's loop.
        if (!isOpen || !isRunning) return 0
        val bytes = queue.toByteArray()
        // The count is rounded down to whole samples: with 5 bytes asked and 10 unread, 4 are
        // copied.
        val n = minOf(len, bytes.size - at) / 2 * 2
        System.arraycopy(bytes, at, b, off, n)
        at += n
        // Each two bytes count as one frame, which holds for 16-bit mono.
        frames += n / 2
        n
    }
}

/** The speaker: keeps every sample written to it. */
private class StandInSpeaker : StandInLine(Line.Info(SourceDataLine::class.java)), SourceDataLine {
    private val kept = java.io.ByteArrayOutputStream()

    override fun open(format: AudioFormat, bufferSize: Int) = openAt(format)
    override fun open(format: AudioFormat) = openAt(format)

    override fun write(b: ByteArray, off: Int, len: Int): Int = synchronized(lock) {
        kept.write(b, off, len)
        // Frames advance by half the bytes written, as for 16-bit mono.
        frames += len / 2
        len
    }

    fun samples(): ShortArray = synchronized(lock) {
        val b = kept.toByteArray()
        // Samples are rebuilt low byte first; the high byte carries the sign, and the low byte is
        // masked so it does not sign-extend.
        ShortArray(b.size / 2) { i -> ((b[2 * i + 1].toInt() shl 8) or (b[2 * i].toInt() and 0xFF)).toShort() }
    }

    /**
     * Only the kept bytes are cleared; the frame count is left unchanged.
     */
    fun clear() = synchronized(lock) { kept.reset() }
}
