package com.zenmerex.app.ui.video

import com.zenmerex.app.platform.LruMap
import java.io.File

object VideoCovers {
    // Evicts the eldest entry once more than 40 are held.
    private val entries = object : LruMap<String, VideoProbe>(32) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, VideoProbe>?): Boolean = size > 40
    }

    /** Key on path + length, so a changed file with the same name gets a fresh entry. */
    private fun key(file: File) = "${file.path}|${file.length()}"

    /** The cached probe without probing the file, or null. */
    fun cached(f: File): VideoProbe? = synchronized(this) { entries[key(f)] }

    /**
     * The duration + cover for [f], probing on first use and caching the result.
     * Null when probing fails; failures are not cached.
     */
    fun of(f: File, coverSide: Int = 480): VideoProbe? {
        // Probing runs outside the lock, so two callers may probe the same file at once; the later
        // write wins.
        cached(f)?.let { return it }
        return runCatching { probeVideo(f, coverSide) }.getOrNull()?.also { probe ->
            synchronized(this) { entries[key(f)] = probe }
        }
    }
}
