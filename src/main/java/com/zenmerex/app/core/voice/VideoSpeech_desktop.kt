package com.zenmerex.app.core.voice

import com.zenmerex.app.core.player.AudioDecoder
import java.io.File

/**
 * Речь из звуковой дорожки файла: декодирует её [AudioDecoder], при limitSeconds > 0
 * читает не больше стольких секунд и отдаёт через [PcmWav.speech] с частотой to.
 * null при ошибке или пустом результате.
 */
fun videoSpeech(file: File, to: Int = 16_000, limitSeconds: Int = 0): ShortArray? = runCatching {
    AudioDecoder.open(file).use { decoder ->
        var pcm = ShortArray(decoder.rate * decoder.channels * 8)
        var size = 0
        val chunk = ShortArray(8192)
        while (true) {
            val read = decoder.read(chunk)
            if (read < 0) break
            // The limit is checked before the latest chunk is added, so the result can go past it
            // by less than one chunk.
            if (limitSeconds > 0 && size >= decoder.rate * decoder.channels * limitSeconds) break
            if (size + read > pcm.size) pcm = pcm.copyOf(maxOf(pcm.size * 2, size + read))
            chunk.copyInto(pcm, size, 0, read)
            size += read
        }
        pcm.copyOf(size)
            .let { PcmWav.speech(it, decoder.rate, decoder.channels, to) }
            .takeIf { it.isNotEmpty() }
    }
}.getOrNull()
