package com.zenmerex.app.core.sync

import com.zenmerex.app.platform.writeReplacing
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Small LRU byte cache for People photos, keyed by (session, blob).
 *
 * [dir] null → memory-only. On disk it is bounded by total bytes and
 * trimmed least-recently-used on write.
 */
internal class PeopleBlobCache(
    private val dir: File?,
    private val maxBytes: Long = 300L * 1024 * 1024,
) {
    private val memory = ConcurrentHashMap<String, ByteArray>()
    /**
     * Ids outside SAFE yield no file, so get misses and put stores nothing on disk. This keeps "/"
     * and ".." out of paths under dir.
     */
    private fun file(sessionId: String, blobId: String) =
        if (dir == null || !SAFE.matches(sessionId) || !SAFE.matches(blobId)) null else File(File(dir, sessionId), blobId)

    fun get(sessionId: String, blobId: String): ByteArray? {
        // Entries are only added here when dir is null, but this lookup runs first either way.
        memory["$sessionId/$blobId"]?.let { return it }
        val f = file(sessionId, blobId) ?: return null
        runCatching {
            if (f.isFile) {
                val bytes = f.readBytes()
                // trim orders files by this timestamp, so a read counts as recent use.
                f.setLastModified(System.currentTimeMillis()) // touch for LRU
                return bytes
            }
        }
        return null
    }

    fun put(sessionId: String, blobId: String, payload: ByteArray) {
        if (dir == null) { memory["$sessionId/$blobId"] = payload; return }
        val f = file(sessionId, blobId) ?: return
        runCatching {
            writeReplacing(f, payload, ".part")
            trim()
        }
    }

    /** Evict one blob. */
    fun remove(sessionId: String, blobId: String) {
        memory.remove("$sessionId/$blobId")
        file(sessionId, blobId)?.let { runCatching { it.delete() } }
    }

    /**
     * Once the files under [dir] exceed [maxBytes], delete the least recently
     * used ones until at most three quarters of [maxBytes] remain.
     */
    private fun trim() {
        val root = dir ?: return
        val files = root.walkTopDown().filter { it.isFile }.toList()
        var total = files.sumOf { it.length() }
        if (total <= maxBytes) return
        for (f in files.sortedBy { it.lastModified() }) {
            // With the default 300 MiB, trimming starts above 300 MiB and stops at 225 MiB, so it
            // does not run again on every write.
            if (total <= maxBytes * 3 / 4) break
            total -= f.length()
            f.delete()
        }
    }

    private companion object {
        /**
         * Letters, digits, "_" and "-" only, 1 to 128 characters.
         */
        val SAFE = Regex("^[A-Za-z0-9_-]{1,128}$")
    }
}
