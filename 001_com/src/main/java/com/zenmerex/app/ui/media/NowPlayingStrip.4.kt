package com.zenmerex.app.ui.media

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.NowState

// Полоса прогресса под полосой «Сейчас играет», прижата к нижнему краю.
@Composable
private fun stripSeekLine(accent: Color, p: Float, dragging: Boolean) {
    Box(Modifier.fillMaxWidth().height(10.dp), contentAlignment = Alignment.BottomCenter) {
        SeekLine(p, accent, dragging = dragging)
    }
}

// Содержимое листа полного плеера.
@Composable
private fun ColumnScope.fullMusicPlayerContent(s: NowState, onDismiss: () -> Unit) {
    MusicPlayerContent(s, onDismiss)
}

private fun SemanticsPropertyReceiver.musicPlayerSemantics() {
    // Accessibility services announce this text for the player sheet.
    contentDescription = "Полный плеер"
}

// Очередь треков, ключ строки — id трека.
private fun LazyListScope.musicPlayerItems(
    playlist: State<MusicQueueState>,
    onDismiss: () -> Unit,
    s: NowState,
    known: State<KnownMediaState>,
) {
    // Compose requires keys to be unique in the list, so two queue items with the same id make it
    // throw. Keys also keep row state attached across reorders.
    items(playlist.value.items, key = { it.id }) {
    }
}

// Доля позиции (0..1) переводится в миллисекунды трека.
private fun musicPlayerSeek(s: NowState, it: Float) {
    // A fraction of 0.25 on a 200000 ms track seeks to 50000 ms. The product is truncated toward
    // zero, and a zero duration always seeks to 0.
    NowPlaying.seekTo((it * s.durationMs).toLong())
}

@Composable
private fun musicPlayerSeekLine(accent: Color, p: Float, dragging: Boolean) {
    // Индикатор всегда рисуется в режиме перетаскивания.
    Box(Modifier.fillMaxWidth().height(36.dp), contentAlignment = Alignment.Center) {
        SeekLine(p, accent, dragging = true)
    }
}
