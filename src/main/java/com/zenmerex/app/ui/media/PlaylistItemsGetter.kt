/*
 * Supplier that returns the current queue's items. It reads playlistDelegate.value on every call
 * instead of capturing it at construction, so each call sees the latest MusicQueueState.
 */
package com.zenmerex.app.ui.media

import androidx.compose.runtime.State
import com.zenmerex.app.core.player.MusicQueueState
import com.zenmerex.app.core.player.PlayItem

internal class PlaylistItemsGetter(
    private val playlistDelegate: State<MusicQueueState>,
) : () -> List<PlayItem> {
    override fun invoke(): List<PlayItem> {
        val playlist = playlistDelegate.value
        return playlist.items
    }
}
