package com.zenmerex.app.core.player

import java.io.File

/** The track as a local file - taken from the file store's cache, or fetched
 *  and kept there. */
internal suspend fun localFile(item: PlayItem): File {
    // Without a file store this fails before any availability check or fetch.
    val store = NowPlaying.files ?: error("нет места для файла")
    if (!item.available()) error("Трек больше недоступен")
    // A cache hit returns without fetching.
    store.cached(item.cacheKey)?.let { return it }
    // The fetched file is handed to the store, which keeps it under the item's cache key.
    return item.fetch { store.keep(item.cacheKey, item.name, it) }
}
