package com.zenmerex.app.ui.chat

import androidx.compose.ui.graphics.ImageBitmap

// In-memory cache of decoded pattern bitmaps, kept for the process
// lifetime.
internal object PatternCache {
    private val big = LinkedHashMap<String, ImageBitmap>()
    private val small = HashMap<String, ImageBitmap>()

    fun peek(id: String?, preview: Boolean): ImageBitmap? {
        if (id == null) return null
        synchronized(this) { return if (preview) small[id] else big[id] }
    }

    // Returns the cached bitmap or decodes it via [load] and stores it.
    // Previews are kept without limit; full-size bitmaps are LRU-capped
    // at two.
    suspend fun get(
        id: String,
        preview: Boolean,
        load: suspend () -> ImageBitmap?,
    ): ImageBitmap? {
        peek(id, preview)?.let { return it }
        // load runs outside the lock so decoding never blocks other lookups; a null result is not
        // stored, so a later call retries.
        val decoded = load() ?: return null
        synchronized(this) {
            if (preview) {
                small[id] = decoded
            } else {
                // Re-inserting moves the entry to the end, so the oldest
                // stored entry is evicted first.
                big.remove(id)
                big[id] = decoded
                // Insertion order makes the first key the oldest, so at most two full-size bitmaps
                // stay cached.
                while (big.size > 2) big.remove(big.keys.first())
            }
        }
        return decoded
    }
}
