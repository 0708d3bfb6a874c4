package com.zenmerex.app.ui.media

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.MusicOrder
import com.zenmerex.app.core.player.MusicQueueState
import com.zenmerex.app.core.player.NowState
import com.zenmerex.app.ui.AppText

// This file holds one slice of the now-playing strip's screen code: the
// accessibility label for repeat, the transport and menu icons, and the
// order-selection menu items. OrderItems is declared elsewhere.

private fun repeatContentDescription(repeatLabel: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = "Повтор: $repeatLabel"
}

@Composable
private fun skipPreviousIcon(ink: Color) {
    // A null description keeps the icon silent for screen readers, so any spoken label has to come
    // from the enclosing element.
    Icon(
        imageVector = androidx.compose.material.icons.Icons.Rounded.SkipPrevious,
        contentDescription = null,
        modifier = Modifier.size(30.dp),
        tint = ink,
    )
}

@Composable
private fun playPauseGlyph(s: NowState, ink: Color) {
    // At 40 dp the play glyph is larger than the 30 dp skip icons.
    PlayGlyph(s.playing, s.loading, ink, 40.dp)
}

@Composable
private fun skipNextIcon(ink: Color) {
    Icon(
        imageVector = androidx.compose.material.icons.Icons.Rounded.SkipNext,
        contentDescription = null,
        modifier = Modifier.size(30.dp),
        tint = ink,
    )
}

@Composable
private fun moreIcon(ink: Color) {
    Icon(Icons.Rounded.MoreVert, contentDescription = null, tint = ink)
}

@Composable
private fun queueMenuSection(playlistDelegate: State<MusicQueueState>, moreDelegate: MutableState<Boolean>) {
    HorizontalDivider()
    // Reading value here subscribes this section to the queue state, so a queue change recomposes
    // it.
    val state = playlistDelegate.value
    // remember has no keys, so this lambda is built once and keeps the first moreDelegate it saw;
    // OrderItems gets the same onDismiss on every recomposition.
    OrderItems(playlist = state, onDismiss = remember { { moreDelegate.value = false } })
}

@Composable
private fun orderMenuContent(playlist: MusicQueueState, onDismiss: () -> Unit, columnScope: ColumnScope) {
    columnScope.apply {
        OrderItems(playlist = playlist, onDismiss = onDismiss)
    }
}

@Composable
private fun orderLabel(order: MusicOrder) {
    // Any order other than NewestFirst gets the oldest-first label.
    AppText(
        if (order == MusicOrder.NewestFirst) "Сначала новые" else "Сначала старые",
    )
}

@Composable
private fun orderCheckIcon(playlist: MusicQueueState, order: MusicOrder) {
    // No check is drawn for unselected orders.
    if (playlist.order == order) {
        Icon(Icons.Rounded.Check, null)
    }
}

@Composable
private fun shuffleCheckIcon(playlist: MusicQueueState) {
    if (playlist.shuffle) {
        Icon(Icons.Rounded.Check, null)
    }
}
