package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.core.model.SharedMediaTab
import com.zenmerex.app.ui.EmptyState

// Empty-state item of the shared media list; the hint changes while a filter is active.
@Composable
private fun LazyItemScope.EmptyItem(tab: SharedMediaTab, state: SharedMediaViewState) {
    // The hint for the active filter still says the whole chat history was searched.
    EmptyState(
        icon = emptyIcon(tab),
        title = if (state.filtering) "Совпадений не найдено" else emptyTitle(tab),
        hint = if (state.filtering) "Во всей истории чата" else "Во всей истории чата их нет",
        modifier = Modifier.heightIn(min = 160.dp),
    )
}

@Composable
private fun LazyItemScope.LineRow(
    line: List<SharedMediaEntry>,
    columns: Int,
    onOpen: (SharedMediaEntry) -> Unit,
    actions: (SharedMediaEntry) -> Unit,
    media: @Composable BoxScope.(SharedMediaEntry) -> Unit,
) {
    // Bottom padding matches the 2.dp horizontal spacing, so gaps between tiles are equal both
    // ways.
    Row(Modifier.fillMaxWidth().padding(bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // Weight 1 with aspect ratio 1 makes every tile a square of equal width. With 3 columns
        // and 2 entries, one spacer takes the third share. Repeat adds nothing when the line holds
        // as many entries as there are columns.
        line.forEach { MediaTile(it, Modifier.weight(1f).aspectRatio(1f), onOpen, actions, media) }
        // Пустые слоты последней строки, чтобы плитки были одинаковыми.
        repeat(columns - line.size) { Spacer(Modifier.weight(1f)) }
    }
}

// Content of an entry's menu: the audio player of the entry, padded.
@Composable
private fun BoxScope.EntryAudioBox(
    audio: @Composable (SharedMediaEntry) -> Unit,
    e: SharedMediaEntry,
) {
    Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { audio(e) }
}
