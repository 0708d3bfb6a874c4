/*
 * Converts between 16-bit mono PCM WAV data and IMA ADPCM WAV data held in byte arrays. readPcmWav
 * and decodeWav walk the RIFF chunks from offset 12, take format fields from "fmt " and return at
 * the first "data" chunk. compress chains readPcmWav into encodeWav. encodeWav writes a fixed
 * 60-byte header and then 512-byte blocks, and decodeWav reverses that block scheme. seconds
 * estimates length from either form.
 */
package com.zenmerex.app.core.voice

import java.nio.ByteBuffer
import java.nio.ByteOrder

object ImaAdpcm {
    const val BLOCK_ALIGN = 512
    /**
     * Each block stores one sample raw in its 4-byte header, plus two 4-bit codes for each
     * remaining byte.
     */
    const val SAMPLES_PER_BLOCK = (BLOCK_ALIGN - 4) * 2 + 1  // 1017

    /**
     * Decoded samples together with their sample rate in Hz.
     */
    class Pcm(val samples: ShortArray, val rate: Int)

    // Reads a 16-bit mono PCM WAV; chunks other than "fmt " and "data"
    // are skipped.
    fun readPcmWav(wav: ByteArray): Pcm? {
        if (wav.size < 12 ||
            wav.decodeToString(0, 4) != "RIFF" || wav.decodeToString(8, 12) != "WAVE") return null
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var format = 0
        var channels = 0
        var rate = 0
        var bits = 0
        var p = 12
        while (p + 8 <= wav.size) {
            val tag = wav.decodeToString(p, p + 4)
            // The chunk size is read as unsigned and clamped to the bytes that remain, so a
            // truncated file never reads past the array; a declared 1000 with 100 bytes left gives
            // 100.
            val len = minOf(b.getInt(p + 4).toLong() and 0xffffffffL, (wav.size - p - 8).toLong()).toInt()
            val at = p + 8
            when (tag) {
                "fmt " if len >= 16 -> {
                    format = b.getShort(at).toInt() and 0xffff
                    channels = b.getShort(at + 2).toInt()
                    rate = b.getInt(at + 4)
                    bits = b.getShort(at + 14).toInt()
                }
                "data" -> {
                    // "fmt " must precede "data"; if it does not, the fields are still zero and
                    // null is returned.
                    if (format != 1 || bits != 16 || channels != 1 || rate <= 0) return null
                    // An odd trailing data byte is dropped by len / 2.
                    return Pcm(ShortArray(len / 2) { b.getShort(at + 2 * it) }, rate)
                }
            }
            // RIFF chunks are padded to an even length, so an odd len skips one extra byte.
            p = at + len + (len % 2)
        }
        return null
    }

    private val STEPS = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55,
        60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411,
        1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
        5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500,
        20350, 22385, 24623, 27086, 29794, 32767,
    )
    private val INDEX_ADJUST = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)

    fun encodeWav(samples: ShortArray, rate: Int): ByteArray {
        // Ceiling division, with at least one block even for empty input; 2035 samples give 3
        // blocks.
        val blocks = maxOf(1, (samples.size + SAMPLES_PER_BLOCK - 1) / SAMPLES_PER_BLOCK)
        val dataBytes = blocks * BLOCK_ALIGN
        // 60 = 12 (RIFF/WAVE) + 28 (fmt chunk with a 20-byte body) + 12 (fact) + 8 (data chunk
        // header); the RIFF size field excludes its first 8 bytes, hence 52 + dataBytes.
        val out = ByteBuffer.allocate(60 + dataBytes).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".encodeToByteArray()).putInt(52 + dataBytes).put("WAVE".encodeToByteArray())
        out.put("fmt ".encodeToByteArray()).putInt(20)
        out.putShort(17).putShort(1).putInt(rate)        // IMA ADPCM, mono
        // Byte rate uses integer division; at 16000 Hz, 16000 * 512 / 1017 = 8055. Block align
        // 512, then 4 bits per sample.
        out.putInt(rate * BLOCK_ALIGN / SAMPLES_PER_BLOCK).putShort(BLOCK_ALIGN.toShort()).putShort(4)
        // Extra fmt bytes: a size field of 2, then the samples per block.
        out.putShort(2).putShort(SAMPLES_PER_BLOCK.toShort())
        // Holds the true sample count, which decodeWav uses to trim the padding in the last block.
        out.put("fact".encodeToByteArray()).putInt(4).putInt(samples.size)
        out.put("data".encodeToByteArray()).putInt(dataBytes)

        // Reads past the end repeat the last sample (0 for empty input), so padding codes stay
        // small.
        fun sampleOrLast(i: Int) = if (i < samples.size) samples[i].toInt() else samples.lastOrNull()?.toInt() ?: 0
        var predictor = 0
        var index = 0
        for (block in 0 until blocks) {
            // Each block restarts from an exact sample, while the step index carries over from the
            // previous block and is written into the header.
            predictor = sampleOrLast(block * SAMPLES_PER_BLOCK)
            out.putShort(predictor.toShort()).put(index.toByte()).put(0)
            var i = block * SAMPLES_PER_BLOCK + 1
            repeat(BLOCK_ALIGN - 4) {
                var packed = 0
                repeat(2) { half ->
                    var nibble = 0
                    val sample = sampleOrLast(i++)
                    var diff = sample - predictor
                    if (diff < 0) {
                        nibble = nibble or 8
                        diff = -diff
                    }
                    var step = STEPS[index]
                    // delta rebuilds the decoder's value (step/8 plus a share for each set bit),
                    // so predictor follows what decodeWav will produce. At index 0 (step 7) with
                    // diff 10: bit 4 is set, leaving 3, then bit 2 is set, leaving 0, so nibble 6
                    // and delta 10.
                    var delta = step shr 3
                    if (diff >= step) {
                        nibble = nibble or 4; diff -= step; delta += step
                    }
                    step = step shr 1
                    if (diff >= step) {
                        nibble = nibble or 2; diff -= step; delta += step
                    }
                    step = step shr 1
                    if (diff >= step) {
                        nibble = nibble or 1; delta += step
                    }
                    predictor = (if (nibble and 8 != 0) predictor - delta else predictor + delta).coerceIn(-32768, 32767)
                    // Small codes shrink the step and large codes grow it; the index is clamped to
                    // the 89 table entries.
                    index = (index + INDEX_ADJUST[nibble and 7]).coerceIn(0, 88)
                    // First sample in the low nibble, second in the high one.
                    packed = packed or (nibble shl (4 * half))
                }
                out.put(packed.toByte())
            }
        }
        return out.array()
    }

    fun decodeWav(wav: ByteArray): Pcm? {
        if (wav.size < 12 ||
            wav.decodeToString(0, 4) != "RIFF" ||
            wav.decodeToString(8, 12) != "WAVE"
        ) return null
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var format = 0
        var channels = 0
        var rate = 0
        var blockAlign = 0
        // -1 marks a missing fact chunk.
        var fact = -1
        var p = 12
        while (p + 8 <= wav.size) {
            val tag = wav.decodeToString(p, p + 4)
            val len = minOf(b.getInt(p + 4).toLong() and 0xffffffffL, (wav.size - p - 8).toLong()).toInt()
            val at = p + 8
            when (tag) {
                "fmt " if len >= 16 -> {
                    format = b.getShort(at).toInt() and 0xffff
                    channels = b.getShort(at + 2).toInt()
                    rate = b.getInt(at + 4)
                    blockAlign = b.getShort(at + 12).toInt() and 0xffff
                }
                "fact" if len >= 4 -> fact = b.getInt(at)
                "data" -> {
                    // blockAlign above 4 guarantees each block has at least one code byte after
                    // its header.
                    if (format != 17 || channels != 1 ||
                        blockAlign <= 4 || rate <= 0
                    ) return null
                    // Sized as if every started block were full, so a short last block still fits.
                    val out = ShortArray(
                        ((len + blockAlign - 1) / blockAlign) *
                            (((blockAlign - 4) * 2) + 1)
                    )
                    var n = 0
                    var block = at
                    // A trailing fragment shorter than a block header is ignored; a partial block
                    // decodes only the bytes it has.
                    while (block + 4 <= at + len) {
                        var predictor = b.getShort(block).toInt()
                        // Clamping keeps a corrupt header byte from indexing outside STEPS.
                        var index = (wav[block + 2].toInt() and 0xff).coerceIn(0, 88)
                        out[n++] = predictor.toShort()
                        val end = minOf(block + blockAlign, at + len)
                        for (k in block + 4 until end) {
                            repeat(2) {
                                // Low nibble first, matching the encoder's packing.
                                val nibble = (wav[k].toInt() shr (4 * it)) and 0xf
                                val step = STEPS[index]
                                var delta = step shr 3
                                if (nibble and 1 != 0) delta += step shr 2
                                if (nibble and 2 != 0) delta += step shr 1
                                if (nibble and 4 != 0) delta += step
                                predictor = (if (nibble and 8 != 0) {
                                    predictor - delta
                                } else {
                                    predictor + delta
                                }).coerceIn(-32768, 32767)
                                index = (index + INDEX_ADJUST[nibble and 7]).coerceIn(0, 88)
                                out[n++] = predictor.toShort()
                            }
                        }
                        block += blockAlign
                    }
                    // Trims to fact when it lies within 1..n, removing the encoder padding: 2035
                    // samples decode to 3051 and are cut back to 2035.
                    val samples = if (fact in 1..n) out.copyOf(fact) else out.copyOf(n)
                    return Pcm(samples, rate)
                }
            }
            p = at + len + (len % 2)
        }
        return null
    }

    /** Re-encodes a 16-bit mono PCM WAV as IMA ADPCM; anything else is
     *  returned unchanged. */
    fun compress(wav: ByteArray): ByteArray {
        val pcm = readPcmWav(wav) ?: return wav
        return encodeWav(pcm.samples, pcm.rate)
    }

    /** Recording duration in seconds, for PCM or IMA ADPCM WAV. */
    fun seconds(wav: ByteArray): Double {
        readPcmWav(wav)?.let { pcm -> return pcm.samples.size.toDouble() / pcm.rate }
        // The fallback assumes encodeWav's layout: a 60-byte header, the format tag at 20 and the
        // rate at 24.
        if (wav.size < 60 || wav.decodeToString(0, 4) != "RIFF") return 0.0
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val rate = b.getInt(24)
        if (rate <= 0 || (b.getShort(20).toInt() and 0xffff) != 17) return 0.0
        // Counts full blocks, so the padding in the last block is included in the length.
        return (wav.size - 60).toDouble() / BLOCK_ALIGN * SAMPLES_PER_BLOCK / rate
    }
}
