/*
 * Loads the avatar images for an assistant pack on a background IO scope and shares one load per
 * pack id among all current callers. acquire starts or reuses an async load and counts users; each
 * Lease awaits that shared result. Closing the last lease for a pack removes its entry and cancels
 * the load. During loading, each asset path is read and decoded once, and only images whose sizes
 * match the expected dimensions are kept.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.ui.graphics.ImageBitmap
import com.zenmerex.app.core.assistants.AssistantAvatars
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class AvatarSpriteCache(
    private val read: ((String) -> ByteArray?)? = null,
    private val decode: (ByteArray) -> ImageBitmap? = { decodePixels(it, 1024)?.toImageBitmap() },
) {
    data class Bundle(
        val poses: Map<AssistantAvatars.Mood, ImageBitmap>,
        val sprites: Map<AssistantAvatars.Mood, ImageBitmap>,
        val extras: Map<String, ImageBitmap> = emptyMap(),
    )

    private class Entry(
        val job: Deferred<Bundle>,
        var users: Int = 0,
    )

    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val entries = LinkedHashMap<String, Entry>()

    internal val activePacks: Int
        get() = synchronized(lock) { entries.size }

    fun acquire(
        pack: AssistantAvatars.Pack,
        platform: (String) -> ByteArray? = { null },
    ): Lease = synchronized(lock) {
        // A reader given to the constructor takes precedence over the per-call platform reader. A
        // later acquire for the same id reuses the existing job, whichever reader it passes.
        val reader = read ?: platform
        val entry = entries.getOrPut(pack.id) {
            Entry(scope.async { load(pack, reader) })
        }
        // The entry stays in the map while this count is above zero.
        entry.users++
        Lease(pack.id, entry.job)
    }

    inner class Lease(private val id: String, private val task: Deferred<Bundle>) : AutoCloseable {
        private val closed = AtomicBoolean(false)
        suspend fun await(): Bundle = task.await()
        override fun close() {
            // Marking the lease closed first keeps a repeated close from decrementing the count
            // twice.
            if (!closed.compareAndSet(false, true)) return
            synchronized(lock) {
                val entry = entries[id] ?: return
                // If the id was removed and loaded again, an old lease must not decrement the new
                // entry's count.
                if (entry.job !== task) return
                entry.users--
                if (entry.users == 0) {
                    entries.remove(id)
                    entry.job.cancel()
                }
            }
        }
    }

    private suspend fun load(pack: AssistantAvatars.Pack, read: (String) -> ByteArray?): Bundle {
        val cache = LinkedHashMap<String, ImageBitmap?>()
        // Each path is read at most once; failed or missing images are remembered as null.
        fun load(path: String): ImageBitmap? {
            if (!cache.containsKey(path)) {
                cache[path] = runCatching { read(path)?.let(decode) }.getOrNull()
            }
            return cache[path]
        }
        // A mood can come from either pose list and appears only once. The first of its paths that
        // decodes at 256 by 256 is used, and moods with no match are dropped.
        val poses = (pack.poses + pack.staticFallbacks.keys).distinct().mapNotNull { mood ->
            currentCoroutineContext().ensureActive()
            AssistantAvatars.assetPaths(pack.id, mood)
                .firstNotNullOfOrNull { path ->
                    load(path)?.takeIf { it.width == 256 && it.height == 256 }
                }?.let { mood to it }
        }.toMap()
        val sprites = pack.sprites.mapNotNull { (mood, sprite) ->
            currentCoroutineContext().ensureActive()
            // The sheet must exactly fit the frame grid described by the sprite.
            val sheet = load(sprite.path)?.takeIf {
                // For example, with 4 columns, a cell of 64 and 10 frames, there are 3 rows, so
                // the sheet must be 256 by 192.
                it.width == sprite.columns * sprite.cell &&
                    it.height == ((sprite.frames + sprite.columns - 1) / sprite.columns) * sprite.cell
            } ?: return@mapNotNull null
            mood to sheet
        }.toMap()
        val extras = pack.extraPoses.keys.mapNotNull { pose ->
            currentCoroutineContext().ensureActive()
            AssistantAvatars.extraAssetPaths(pack.id, pose)
                .firstNotNullOfOrNull { path -> load(path)?.takeIf { it.width == 256 && it.height == 256 } }
                ?.let { pose to it }
        }.toMap()
        return Bundle(poses, sprites, extras)
    }
}
