package com.zenmerex.app.core.voice

import com.zenmerex.app.core.player.PlayFiles
import java.io.File

/** Приведение голосовых файлов к WAV с частотой [RATE]. */
object VoiceFile {
    const val RATE = 24_000

    /**
     * Checks the RIFF marker at bytes 0–3 and WAVE at bytes 8–11, skipping the size field between
     * them.
     */
    fun isWav(bytes: ByteArray): Boolean =
        bytes.size >= 12 && bytes.copyOfRange(0, 4).decodeToString() == "RIFF" &&
            bytes.copyOfRange(8, 12).decodeToString() == "WAVE"

    /**
     * WAV возвращает как есть, иначе декодирует через временный файл не больше 60 с;
     * null, если речи меньше секунды или декодировать не вышло.
     */
    fun asWav(bytes: ByteArray, tmp: File): ByteArray? {
        if (isWav(bytes)) return bytes
        val pcm = try {
            tmp.writeBytes(bytes)
            // RATE samples means at least one second of speech at RATE.
            videoSpeech(tmp, RATE, limitSeconds = 60)?.takeIf { it.size >= RATE }
        } finally {
            // The temp file is removed even when decoding throws, and a failed delete is ignored.
            runCatching { tmp.delete() }
        }
        return pcm?.let { PlayFiles.pcmWav(ImaAdpcm.Pcm(it, RATE)) }
    }
}
