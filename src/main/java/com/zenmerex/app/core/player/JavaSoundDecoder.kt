package com.zenmerex.app.core.player

import java.io.File
import java.io.IOException
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

/**
 * [AudioDecoder] over `javax.sound.sampled`, producing 16-bit little-endian PCM.
 */
class JavaSoundDecoder(private val file: File) : AudioDecoder {

    private var stream: AudioInputStream = openStream()

    override val rate: Int = stream.format.sampleRate.toInt()
    override val channels: Int = stream.format.channels

    // An unknown frame count (<= 0) leaves the duration at 0.
    override val durationMs: Long =
        stream.frameLength.takeIf { it > 0 }?.let { it * 1000 / rate } ?: 0L

    init {
        require(channels in 1..2) { "каналов: $channels" }
    }

    private var bytes = ByteArray(0)

    /** Open and hand out PCM16 LE streams only, converting where needed. */
    private fun openStream(): AudioInputStream {
        val source = AudioSystem.getAudioInputStream(file)
        val f = source.format
        val pcm = AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED, f.sampleRate, 16,
            f.channels, f.channels * 2, f.sampleRate, false,
        )
        // Already PCM16 little-endian streams pass through unchanged; anything else goes through a
        // JavaSound conversion.
        return if (f.encoding == AudioFormat.Encoding.PCM_SIGNED &&
            f.sampleSizeInBits == 16 && !f.isBigEndian
        ) {
            source
        } else {
            AudioSystem.getAudioInputStream(pcm, source)
        }
    }

    override fun read(out: ShortArray): Int {
        val want = out.size * 2
        if (bytes.size < want) bytes = ByteArray(want)
        // Fill the buffer as far as the stream allows; only an empty read
        // means end of stream.
        var got = 0
        while (got < want) {
            val n = stream.read(bytes, got, want - got)
            if (n <= 0) break
            got += n
        }
        if (got == 0) return -1
        // This counts samples across all channels, not frames. A trailing odd byte is dropped.
        val samples = got / 2
        for (i in 0 until samples) {
            out[i] = ((bytes[2 * i].toInt() and 0xFF) or (bytes[2 * i + 1].toInt() shl 8)).toShort()
        }
        return samples
    }

    @Throws(IOException::class)
    override fun seek(ms: Long) {
        // The stream cannot rewind, so seeking reopens the file.
        stream.close()
        stream = openStream()
        // Reopen from 0 and skip the bytes up to the target.
        var skip = ms * rate / 1000 * channels * 2
        while (skip > 0) {
            val n = stream.skip(skip)
            // skip may return fewer bytes than asked; a zero return stops the loop at end of
            // stream.
            if (n <= 0) break
            skip -= n
        }
    }

    override fun close() {
        runCatching { stream.close() }
    }
}
