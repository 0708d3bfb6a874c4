/*
 * JVM file helpers: a replacing move that tries an atomic rename first, an exclusive file lock
 * handed back as a closeable handle, and temporary directory creation.
 */
package com.zenmerex.app.platform

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * If atomic is requested but the file system rejects ATOMIC_MOVE, it falls back to a plain
 * replacing move, so atomicity is lost in that case.
 */
fun moveReplacing(from: File, to: File, atomic: Boolean) {
    if (atomic) {
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            return
        } catch (_: AtomicMoveNotSupportedException) {
          // падаем на обычный move ниже
        }
    }
    Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
}

/**
 * Returns null when wait is false and the lock is held elsewhere, or when this process already
 * holds it; the channel is closed on every path that returns no lock.
 */
fun lockFile(file: File, wait: Boolean): AutoCloseable? {
    val channel = RandomAccessFile(file, "rw").channel
    val lock = try {
        if (wait) channel.lock() else channel.tryLock()
    } catch (_: OverlappingFileLockException) {
        // lock уже взят в этом процессе
        null
    } catch (t: Throwable) {
        channel.close()
        throw t
    }
    // возвращаем только если лок взят; иначе канал закрываем
    if (lock == null) {
        channel.close()
        return null
    }
    return AutoCloseable { try { lock.release() } finally { channel.close() } }
}

fun createTempDirectory(prefix: String): File =
    Files.createTempDirectory(prefix).toFile()
