package com.zenmerex.app.ui.emoji

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import com.zenmerex.app.core.emoji.EmojiCatalog

/**
 * Process-wide, lazily loaded emoji catalogue: the asset is parsed on first successful [load] and
 * the result is reused by every later call.
 *
 * The published value is Compose state, so readers in composition are invalidated when it appears.
 */
object EmojiCatalogCache {

    // The parsed catalogue; null until loaded. Created inside a snapshot so the state object is
    // not recorded against the current global snapshot.
    private val state: MutableState<EmojiCatalog?> = Snapshot.takeSnapshot().let { snapshot ->
        try {
            // The snapshot is needed only while the state object is created.
            snapshot.enter { mutableStateOf<EmojiCatalog?>(null) }
        } finally {
            // Disposed even if creation throws; the created state object is kept.
            snapshot.dispose()
        }
    }
    /**
     * Reading this in composition subscribes the reader, so it recomposes once the catalogue is
     * set.
     */
    var value: EmojiCatalog?
        get() = state.value
        /**
         * Only [load] and [seed] write it.
         */
        private set(catalog) { state.value = catalog }

    // Resource path of the emoji catalogue file.
    internal const val PATH = "emoji/emoji.txt"

    /**
     * The catalogue, parsing it via [read] on first use. A failure in [read] or in parsing yields
     * null for that call and caches nothing, so a later call tries again.
     */
    fun load(read: () -> String): EmojiCatalog? =
        value ?: runCatching { EmojiCatalog.parse(read()) }.getOrNull()?.also { value = it }

    /** Publishes [catalog] so later [load] calls return it without parsing. */
    fun seed(catalog: EmojiCatalog) { value = catalog }
}
