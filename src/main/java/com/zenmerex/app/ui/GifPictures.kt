package com.zenmerex.app.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.zenmerex.app.core.image.GifFrames
import com.zenmerex.app.ui.assistants.toImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A decoded GIF: its frames as bitmaps plus how long each stays on screen.
 */
class GifPictures(
    val frames: List<ImageBitmap>,
    val delaysMs: List<Int>,
) {
    companion object {
        /**
         * Total pixels of decoded GIFs kept in memory; past it the oldest
         * entries are dropped, but the newest is always kept.
         */
        private const val KEPT_PIXELS = 12_000_000L

        /**
         * Decoded GIFs, shared for the process and ordered by last use.
         * Bounded by pixel cost rather than count.
         */
        private val kept = LinkedHashMap<String, GifPictures>()

        fun cached(key: String): GifPictures? = synchronized(kept) {
            val pics = kept.remove(key) ?: return null
            kept[key] = pics // re-insert: a hit is the most recent use
            pics
        }

        fun forget(key: String) {
            synchronized(kept) { kept.remove(key) }
        }

        /**
         * Decodes [bytes] as needed and keeps the result, or returns null for
         * anything that is not a GIF or fails to decode.
         */
        suspend fun load(key: String, bytes: ByteArray, maxSide: Int): GifPictures? {
            cached(key)?.let { return it }
            // Non-GIF bytes are not cached, so each such call checks them again.
            if (!GifFrames.isGif(bytes)) return null
            val pics = withContext(Dispatchers.Default) {
                GifFrames.decode(bytes, maxSide)?.let { gif ->
                    GifPictures(gif.frames.map { it.toImageBitmap() }, gif.delaysMs)
                }
            } ?: return null
            synchronized(kept) {
                kept[key] = pics
                // The newest entry has just been inserted last, so size > 1 keeps it even if it
                // alone exceeds KEPT_PIXELS. The sum is recomputed after each removal.
                while (kept.size > 1 && kept.values.sumOf { it.pixels } > KEPT_PIXELS) {
                    // The first key is the least recently used, because cached() re-inserts every
                    // hit at the end.
                    kept.remove(kept.keys.first())
                }
            }
            return pics
        }
    }

    /**
     * Counts every frame, e.g. 20 frames of 200×150 make 600,000 pixels.
     */
    internal val pixels: Long
        get() = frames.sumOf { it.width.toLong() * it.height }
}
