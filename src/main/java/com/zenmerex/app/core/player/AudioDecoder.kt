package com.zenmerex.app.core.player

import java.io.File
import java.io.IOException

/** Потоковый декодер: отдаёт чередующиеся сэмплы PCM int16. */
interface AudioDecoder : AutoCloseable {
    /**
     * read() counts samples, not frames: one second of 44100 Hz stereo is 88200 samples.
     */
    val rate: Int       // Гц
    val channels: Int
    val durationMs: Long

    /** Кладёт до out.size сэмплов, возвращает количество прочитанных. */
    fun read(out: ShortArray): Int

    @Throws(IOException::class)
    fun seek(ms: Long)

    companion object {
        /** Windows → сначала Media Foundation, затем JavaSound; если ни один не открыл файл — исключение. */
        fun open(file: File): AudioDecoder {
            val errors = mutableListOf<Throwable>()
            if (System.getProperty("os.name").orEmpty().startsWith("Windows")) {
                // The return inside the lambda exits open() directly; only failures reach
                // onFailure.
                runCatching { return MediaFoundationDecoder(file) }.onFailure { errors.add(it) }
            }
            runCatching { return JavaSoundDecoder(file) }.onFailure { errors.add(it) }
            // Only the first failure becomes the cause; later ones are dropped.
            throw IllegalStateException("этот файл не воспроизводится на компьютере", errors.firstOrNull())
        }
    }
}
