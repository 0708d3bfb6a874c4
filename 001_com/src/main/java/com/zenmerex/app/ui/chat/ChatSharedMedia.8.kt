package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.core.model.SharedMediaTab

/**
 * Each entry becomes one lazy item keyed by its id, so ids must be unique across the list; a
 * duplicate key makes Compose throw.
 */
private fun LazyListScope.sharedMediaItem(
    tab: SharedMediaTab,
    e: SharedMediaEntry,
    actions: (SharedMediaEntry) -> MenuAction?,
    onPlay: (SharedMediaEntry) -> Unit,
    onOpen: (SharedMediaEntry) -> Unit,
    audio: @Composable (SharedMediaEntry) -> Unit,
    canOpenLink: (SharedMediaEntry) -> Boolean,
    filePicture: (SharedMediaEntry) -> Boolean,
    media: @Composable (SharedMediaEntry, Modifier) -> Unit,
) = item(key = e.id) {
    when (tab) {
        // Audio tabs: tapping the entry plays it.
        SharedMediaTab.Music, SharedMediaTab.Voice -> EntryMenu(e, actions, { onPlay(e) }) {
            audio(e)
        }
        // Entries with a url render as a link card; the rest as a file row.
        else -> if (e.url != null) {
            SafeLinkHost(e.caption) {
                // The handler is read here, during composition, because composition locals cannot
                // be read inside the click callback.
                val uri = LocalUriHandler.current
                // When canOpenLink rejects the entry, tapping it does nothing.
                EntryMenu(e, actions, { if (canOpenLink(e)) uri.openUri(e.url) }) { LinkLine(e) }
            }
        } else {
            // The media preview is passed only when filePicture accepts the entry.
            EntryMenu(e, actions, { onOpen(e) }) {
                FileLine(e, if (filePicture(e)) media else null)
            }
        }
    }
}
