package com.zenmerex.app.core.voice

import com.zenmerex.app.platform.moveReplacing
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Utilities for 16-bit mono PCM-WAV recordings.
 */
object PcmWav {
    /** Sample rate of recordings. */
    const val RATE = 16_000

    /** PCM-WAV header size. */
    const val HEADER = 44

    /** Recording limit: ten minutes. */
    const val LIMIT_BYTES = 16_000 * 2 * 600

    /** Limit for long dictation; keeps the RIFF size fields within a
     *  signed 32-bit int. */
    const val DICTATION_LIMIT_BYTES = 0x7FFFFFD2

    /**
     * This writes a 44-byte header for 16-bit mono PCM: byte rate rate * 2, block align 2, and
     * RIFF size 36 + data.
     */
    fun header(dataBytes: Int, rate: Int = RATE): ByteArray =
        ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".encodeToByteArray()).putInt(36 + dataBytes).put("WAVE".encodeToByteArray())
            put("fmt ".encodeToByteArray()).putInt(16).putShort(1).putShort(1)
            putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            put("data".encodeToByteArray()).putInt(dataBytes)
        }.array()

    /** Length from the file size, assuming 16 kHz mono 16-bit audio. */
    fun durationMs(file: File): Long = (file.length() - HEADER).coerceAtLeast(0L) /
        2 * 1000L / RATE

    /** Downmixes to mono and resamples to [to] Hz, averaging the input
     *  frames each output sample covers. */
    fun speech(
        samples: ShortArray,
        rate: Int,
        channels: Int,
        to: Int = RATE,
    ): ShortArray {
        if (rate <= 0 || channels <= 0 || samples.isEmpty()) return ShortArray(0)
        // A trailing incomplete frame is dropped.
        val frames = samples.size / channels
        val mono = FloatArray(frames) { f ->
            var sum = 0
            for (c in 0 until channels) sum += samples[f * channels + c]
            sum.toFloat() / channels
        }
        // At equal rates only the downmix is applied, and the fractions are truncated toward zero.
        if (rate == to) return ShortArray(frames) { mono[it].toInt().toShort() }
        // From 48000 to 16000 Hz the step is 3.0. Output 10 sits at frame 30 and averages frames
        // 29..31.
        val step = rate.toDouble() / to
        return ShortArray((mono.size / step).toInt()) { i ->
            val at = i * step
            // Average every input frame covered by the output sample.
            val half = (step / 2).coerceAtLeast(0.5)
            val lo = ceil(at - half).toInt().coerceAtLeast(0)
            val hi = floor(at + half).toInt().coerceAtMost(mono.lastIndex)
            // When the window covers at most one frame, as in upsampling, the value is
            // interpolated linearly between neighbours.
            val v = if (hi > lo) {
                var sum = 0f
                for (k in lo..hi) sum += mono[k]
                sum / (hi - lo + 1)
            } else {
                val k = at.toInt().coerceAtMost(mono.lastIndex)
                val next = (k + 1).coerceAtMost(mono.lastIndex)
                mono[k] * (1 - (at - k).toFloat()) + mono[next] * (at - k).toFloat()
            }
            // Clamp to the 16-bit range.
            v.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    /** Rewrites the recording as a plain PCM WAV with a correct header;
     *  returns null if that fails. */
    fun plain(file: File): File? {
        val s = LongSpeech.sound(file, false) ?: return null
        if (s.samples <= 0) return null
        val bytes = s.samples * 2
        // When the data already starts at byte 44, the file is trimmed and its header rewritten in
        // place.
        if (s.at == 44L) {
            RandomAccessFile(file, "rw").use {
                it.setLength(44 + bytes)
                it.seek(0)
                it.write(header(bytes.toInt(), s.rate))
            }
            return file
        }
        // Otherwise the data is copied after a fresh header into a sibling file, which then
        // replaces the original.
        val out = File(file.path + ".plain")
        RandomAccessFile(file, "r").use { input ->
            RandomAccessFile(out, "rw").use { output ->
                output.setLength(0)
                output.write(header(bytes.toInt(), s.rate))
                input.seek(s.at)
                val buffer = ByteArray(64 * 1024)
                var left = bytes
                while (left > 0) {
                    val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                    // Copying stops early if the source holds fewer bytes than expected.
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                    left -= read
                }
            }
        }
        return try {
            moveReplacing(out, file, true)
            file
        } catch (_: Exception) {
            // On a failed move the sibling file is removed and the original is left as it was.
            out.delete()
            null
        }
    }

    /**
     * Any I/O failure yields false.
     */
    fun repair(file: File): Boolean = runCatching {
        if (file.length() < HEADER) return@runCatching false
        RandomAccessFile(file, "rw").use { raf ->
            val dataBytes = ((raf.length().coerceAtMost(
                DICTATION_LIMIT_BYTES.toLong() + HEADER,
            ) - HEADER).toInt() and -2)
            // The data is capped at DICTATION_LIMIT_BYTES and cut to an even length. A 1045-byte
            // file becomes 1044 bytes with 1000 data bytes, and the header always states RATE.
            raf.setLength(HEADER + dataBytes.toLong())
            raf.seek(0)
            raf.write(header(dataBytes))
        }
        true
    }.getOrDefault(false)
}
