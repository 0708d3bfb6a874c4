package com.zenmerex.app.core.voice

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

// Streams PCM-16 straight into a .wav file on disk and back-fills the header sizes on close --
// O(1) memory, so a long recording never needs the whole take in RAM. Holds a hard byte cap
// (ten minutes at 32 000 bytes per second by default): a runaway take stops at an exact mark.
internal class PcmWavWriter(private val file: File, private val limitBytes: Int = 19_200_000) : Closeable {
    private val out = RandomAccessFile(file, "rw")
    private var size = 0
    private var closed = false
    /**
     * Volatile so other threads can read it without taking the writer's lock.
     */
    @Volatile var failure: String? = null
        private set

    /**
     * Truncates any earlier content, then writes a zero-size header as a placeholder; audio starts
     * after its 44 bytes.
     */
    init { out.setLength(0); out.write(PcmWav.header(0)) }

    @Synchronized fun write(bytes: ByteArray, offset: Int, length: Int) {
        if (closed || failure != null) return
        // size never exceeds limitBytes, so this is zero once the cap is reached and everything
        // after is dropped.
        val toWrite = minOf(length, limitBytes - size)
        try {
            if (toWrite > 0) { out.write(bytes, offset, toWrite); size += toWrite }
            // Anything past the limit is dropped -- the take stops at an exact minute/hour mark
            // (given to the user) instead of dying on an arbitrary device error.
            if (toWrite < length) failure = full(limitBytes)
        } catch (e: IOException) {
            // Disk full (or other I/O failure): keep what's saved, stop writing.
            failure = NO_SPACE; runCatching { out.setLength((44 + size).toLong()) }
        }
    }

    @Synchronized override fun close() {
        if (closed) return; closed = true
        // Rewinds and rewrites the header with the final data size; this runs even after a
        // failure, so the saved part stays playable.
        val backfilled = runCatching { out.seek(0); out.write(PcmWav.header(size)) }.isSuccess
        runCatching { out.close() }
        // A failed header back-fill is reported as a space failure too, not swallowed.
        if (!backfilled && failure == null) failure = NO_SPACE
    }

    companion object {
        // The message shown when the byte cap is reached, spelled in minutes or whole hours.
        fun full(limitBytes: Int): String {
            // Assumes 32 000 bytes per second: the default 19 200 000 gives 600 s, which is 10
            // minutes.
            val minutes = limitBytes / 32_000 / 60
            // Under 120 minutes the cap is spelled in minutes; from 120 up it is in whole hours,
            // rounded down (150 minutes reads as 2 hours).
            val time = if (minutes < 120) "$minutes минутах" else "${minutes / 60} часах"
            return "Запись остановлена на $time — длиннее записать нельзя. " +
                "Всё сказанное сохранено"
        }
        const val NO_SPACE = "Не хватило места на устройстве — запись остановлена, " +
            "записанное сохранено"
    }
}
