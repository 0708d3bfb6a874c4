/*
 * Renders one row of a lazy audio list: it picks the PlayItem at the index, takes title and artist
 * from the tag map with fallbacks to the item's own fields, and passes them to AudioListRow. A row
 * click plays the item, the opener acts on the current playlist, and rowMenuContent draws a menu
 * whose open flag is remembered per row.
 */
package com.zenmerex.app.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.player.AudioTags
import com.zenmerex.app.core.player.NowState
import com.zenmerex.app.core.player.PlayItem

/**
 * Implements the lazy-list item content type, so an instance can be passed directly as the item
 * lambda.
 */
class MusicPlayerItemContent(
    private val items: List<PlayItem>,
    private val onDismiss: () -> Unit,
    private val playlistDelegate: State<List<PlayItem>>,
    private val nowState: NowState,
    private val knownDelegate: State<Map<String, AudioTags.Info>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) = with(scope) {
        // The index must be below items.size, or this lookup throws.
        val item: PlayItem = items[index]
        val menu: MutableState<Boolean> = remember { mutableStateOf(value = false) }
        val rowActions: () -> Unit = itemActions(item = item, onDismiss = onDismiss)
        val playlist: List<PlayItem> by playlistDelegate
        // The lambda is keyed only on the delegate, yet it reads playlist on each click, so it
        // uses the latest list.
        val onClick: () -> Unit = remember(playlistDelegate) { { playlistClick(playlist = playlist) } }
        val known: Map<String, AudioTags.Info> by knownDelegate
        val info = known[item.id]
        // With no tag title and a null item.title, the row shows item.name.
        val title = info?.title ?: item.title ?: item.name
        val artistName = known[item.id]?.artist ?: item.subtitle
                ?: "Неизвестен"
        val labelStar = "Слушать"
        val onItemClick: () -> Unit = remember(item) { { playItemClick(item = item) } }
        AudioListRow(
            row = item,
            opener = onClick,
            title = title,
            artistName = artistName,
            modifier = Modifier.clickable(
                enabled = true,
                onClickLabel = labelStar,
                role = null,
                interactionSource = null,
                onClick = onItemClick,
            )
                .padding(start = 16.dp, top = 0.dp, end = 4.dp, bottom = 0.dp)
                .semantics {
                    playItemSemantics(
                        item = item,
                        nowState = nowState,
                    )
                },
            content = { rowMenuContent(row = item, actions = rowActions, menu = menu) },
        )
    }
}
