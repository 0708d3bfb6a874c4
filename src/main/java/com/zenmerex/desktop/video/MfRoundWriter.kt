package com.zenmerex.desktop.video

import com.zenmerex.app.core.AppLog
import com.zenmerex.desktop.lock.Com
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File

/**
 * Round-camera recording through a Media Foundation sink writer: one square video stream of [side] pixels (RGB32 in) and, when [hasSound], an audio stream fed with PCM. The audio format is fixed at [open].
 */
internal class MfRoundWriter private constructor(
    private val writer: Pointer,
    val side: Int,
    private val video: Int,
    private val audio: Int,
    private val fpsNum: Int,
    private val fpsDen: Int,
    private val rate: Int,
    private val channels: Int,
) : AutoCloseable {
    /**
     * This matches the RGB32 stride of side * 4 given in create.
     */
    private val frameBytes = side * side * 4
    /** One frame's duration in 100-ns units. */
    val frameHns = 10_000_000L * fpsDen / fpsNum

    val hasSound get() = audio >= 0
    /** Whether this writer has a sound stream with exactly this rate and channel count. */
    fun takes(rate: Int, channels: Int): Boolean = audio >= 0 && rate == this.rate && channels == this.channels
    /** The sound format this writer accepts (rate to channels), or null when it has no sound stream. */
    val sound: Pair<Int, Int>? get() = if (audio >= 0) rate to channels else null
    /**
     * Both sound overloads count only successful writes.
     */
    private var soundSamples = 0 // finish writes silence when this stays 0

    /**
     * One [side]×[side] frame: [fill] writes the pixels into a fresh buffer, which is then written at [hns]. Returns false when filling or writing failed; the buffer is released either way.
     */
    fun picture(hns: Long, fill: (Pointer) -> Boolean): Boolean {
        // write releases the buffer whether or not it succeeds.
        val buffer = buffer(frameBytes, fill) ?: return false
        return write(video, buffer, hns, frameHns)
    }

    /**
     * Writes an already built sound [sample] after setting its time to [hns] and its duration to [durationHns].
     */
    fun sound(sample: Pointer, hns: Long, durationHns: Long): Boolean {
        if (audio < 0) return false
        Com.call(sample, 36, hns) // IMFSample::SetSampleTime
        Com.call(sample, 38, durationHns) // IMFSample::SetSampleDuration
        // The caller keeps its reference to sample; it is never released here.
        return (Com.call(writer, 6, audio, sample) == 0).also { if (it) soundSamples++ } // IMFSinkWriter::WriteSample
    }

    /** Write one interleaved PCM window at [hns]; false when there is no audio stream or the write failed. */
    fun sound(pcm: ByteArray, hns: Long): Boolean {
        if (audio < 0 || pcm.isEmpty()) return false
        // Bytes over channels * 2 gives 16-bit frames. Example: 19200 bytes of 48 kHz stereo is
        // 4800 frames, 1_000_000 hns.
        val duration = pcm.size.toLong() / (channels * 2) * 10_000_000 / rate
        // If buffer creation fails there is nothing to release, so this returns early.
        return write(audio, buffer(pcm.size) { it.write(0, pcm, 0, pcm.size); true } ?: return false, hns, duration).also { if (it) soundSamples++ }
    }

    /** Finalizes the file, first writing a tenth of a second of silence if the sound stream got no sample. False when finalizing failed. */
    fun finish(endHns: Long): Boolean {
        // The silence is rate / 10 frames (19200 bytes at 48 kHz stereo), timed to end at endHns
        // and clamped to start no earlier than 0.
        if (audio >= 0 && soundSamples == 0) sound(ByteArray(rate / 10 * channels * 2), (endHns - 1_000_000).coerceAtLeast(0))
        val hr = Com.call(writer, 11) // IMFSinkWriter::Finalize
        if (hr != 0) AppLog.w("Webcam", "Finalize 0x%08x".format(hr))
        return hr == 0
    }

    /**
     * close only releases the writer, so finish must run first to finalize the file.
     */
    override fun close() { Com.release(writer) }

    /** A memory buffer of [bytes], filled in place by [fill] while locked; null, with the buffer released, if creating, locking, filling or setting its length fails. */
    private fun buffer(bytes: Int, fill: (Pointer) -> Boolean): Pointer? =
        Mf.plat.run {
            val buf = PointerByReference()
            var b: Pointer? = null
            if (MFCreateMemoryBuffer(bytes, buf) == 0 && buf.value != null) {
                b = buf.value
                val data = PointerByReference(); val max = IntByReference(); val cur = IntByReference()
                // IMFMediaBuffer::Lock, then Unlock
                val ok = Com.call(b, 3, data, max, cur) == 0 && try { fill(data.value) } finally { Com.call(b, 4) }
                // IMFMediaBuffer::SetCurrentLength
                if (!ok || Com.call(b, 6, bytes) != 0) { Com.release(b); b = null }
            }
            b
        }

    /** Wraps [buffer] in a sample at [hns] lasting [duration] and writes it to [stream]; the buffer and the sample are released either way. */
    private fun write(stream: Int, buffer: Pointer, hns: Long, duration: Long): Boolean =
        try {
            val s = PointerByReference()
            // On this failure path the outer finally still releases the buffer.
            if (Mf.plat.MFCreateSample(s) != 0 || s.value == null) false
            else try {
                Com.call(s.value, 42, buffer) // IMFSample::AddBuffer
                Com.call(s.value, 36, hns) // IMFSample::SetSampleTime
                Com.call(s.value, 38, duration) // IMFSample::SetSampleDuration
                Com.call(writer, 6, stream, s.value) == 0 // IMFSinkWriter::WriteSample
            } finally { Com.release(s.value) }
        } finally { Com.release(buffer) }

    companion object {
        const val BITRATE = 1_000_000

        /** Opens a writer with a sound stream when [rate] > 0, falling back to a video-only writer when that fails. */
        fun open(file: File, side: Int, fpsNum: Int, fpsDen: Int, rate: Int, channels: Int): MfRoundWriter? =
            if (rate > 0) create(file, side, fpsNum, fpsDen, rate, channels) ?: create(file, side, fpsNum, fpsDen, 0, 0) else create(file, side, fpsNum, fpsDen, 0, 0)

        /**
         * With rate 0, no Audio is passed, giving a video-only writer.
         */
        private fun create(file: File, side: Int, fpsNum: Int, fpsDen: Int, rate: Int, channels: Int): MfRoundWriter? =
            MfMp4.open(file,
                MfMp4.Video(side, side, fpsNum, fpsDen, BITRATE, 66, Mf.MFVideoFormat_RGB32, side * 4),
                if (rate > 0) MfMp4.Audio(rate, channels, 12_000) else null, "Webcam")?.let {
                // it.audio is negative when there is no sound stream; hasSound, takes and sound
                // test for that.
                MfRoundWriter(it.writer, side, it.video, it.audio, fpsNum, fpsDen, rate, channels)
            }
    }
}
