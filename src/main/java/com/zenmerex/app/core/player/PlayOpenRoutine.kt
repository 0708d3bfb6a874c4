package com.zenmerex.app.core.player

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.net.ErrorText
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** The opening body: fetch the file and read tags on the IO dispatcher,
 *  then open the engine on the engine thread, publish tags/duration,
 *  and tick the player state. */
internal suspend fun playOpenRoutine(
    gen: Long,
    item: PlayItem,
    make: () -> PlayerEngine,
    speed: Float,
    startMs: Long,
) {
    // Failures from any of the three steps, cancellation included, land in `opened` and are sorted
    // out below.
    val opened =
        runCatching {
            val local: File = withContext(Dispatchers.IO) { localFile(item) }
            // Only music gets its tags read; video/voice skip this.
            val tags =
                if (item.kind == PlayKind.Music) {
                    withContext(Dispatchers.IO) { AudioTags.of(local) }
                } else {
                    null
                }
            withContext(NowPlaying.engineThread) {
                openEngine(gen, item, make, local, speed, startMs, tags)
            }
        }
    // A newer open started while this one was suspended; its result must not overwrite the newer
    // play.
    if (gen != NowPlaying.generation) return
    val err = opened.exceptionOrNull()
    if (err != null) {
        // Cancellation is not a playback failure, so no error is shown.
        if (err is CancellationException) return
        AppLog.w("Player", "could not play ${item.name}: ${err.message}")
        NowPlaying.fail(gen, ErrorText.of(err, "не удалось открыть"))
        return
    }
    val (duration, tags) = opened.getOrNull() ?: return
    // Prefer the engine's duration, then the tag's, then the item's own.
    val durationMs = if (duration > 0) duration else tags?.durationMs ?: item.durationMs
    val fresh = tags
    val info =
        AudioTags.Info(
            title = fresh?.title,
            artist = fresh?.artist,
            album = fresh?.album,
            durationMs = durationMs,
            cover = fresh?.cover,
        )
    // Remember the metadata, but drop covers over 300 KB; `info`
    // for this play still carries the full cover.
    val cached =
        AudioTags.Info(
            title = info.title,
            artist = info.artist,
            album = info.album,
            durationMs = info.durationMs,
            cover =
                info.cover?.takeIf { it.size <= 307200 },
        )
    // Removing the id before re-adding moves it to the end of insertion order. The trim then drops
    // the oldest entries: with 61 entries, the first one goes.
    NowPlaying._known.update { old ->
        val cleared = old - item.id
        val next = cleared + (item.id to cached)
        // Keep only the 60 most recently added entries.
        if (next.size > 60) {
            next.entries.drop(next.size - 60)
                .associate { it.key to it.value }
        } else {
            next
        }
    }
    NowPlaying.knownVersions.put(item.id, item.cacheKey)
    // `knownVersions` mirrors `_known` — keep only entries that survived
    // the trim above.
    NowPlaying.knownVersions.keys.retainAll(NowPlaying._known.value.keys)
    NowPlaying._state.update { s ->
        if (s?.item?.id != item.id || gen != NowPlaying.generation) {
            s
        } else {
            s.copy(loading = false, durationMs = durationMs, tags = info)
        }
    }
    NowPlaying.tick(gen)
}
