package com.zenmerex.desktop.node

import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption

/**
 * Exclusive file lock on [name] inside [dir]. The channel and the lock are both kept until
 * [release], which frees the lock first and closes the channel after.
 */
class NodeLock(dir: File, name: String = "node.lock") {
    private val file = File(dir, name)
    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    /** Opens (or creates) the lock file and tries to grab an exclusive lock; true when this
     *  process now owns it. A second call just reports whether it is already held. */
    @Synchronized
    fun tryAcquire(): Boolean {
        if (held) return true
        // Any I/O failure here, such as mkdirs or open, yields false instead of throwing; an
        // opened channel stays until release.
        return runCatching {
            file.parentFile.mkdirs()
            // A channel left open by an earlier failed attempt is reused, so repeated retries do
            // not open a new descriptor each time.
            val ch = channel ?: FileChannel.open(
                file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
            ).also { channel = it }
            lock = try {
                ch.tryLock() // null when another process holds it
            } catch (_: OverlappingFileLockException) {
                null // this very JVM already holds an overlapping lock on the same file
            }
            held
        }.getOrDefault(false)
    }

    /** True only when a previous [tryAcquire] succeeded and is still valid. */
    val held: Boolean get() = lock?.isValid == true

    /** Releases the lock and closes the channel; safe to call more than once. */
    @Synchronized
    fun release() {
        // Each step is wrapped separately so a failing release still nulls both fields and closes
        // the channel.
        runCatching { lock?.release() }
        lock = null
        runCatching { channel?.close() }
        channel = null
    }
}
