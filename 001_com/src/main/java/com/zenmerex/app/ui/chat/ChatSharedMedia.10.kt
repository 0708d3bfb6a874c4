package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.media.playClock

/** Кнопка очистки строки поиска (показывается только пока есть запрос). */
@Composable
private fun QueryClearButton(state: SharedMediaViewState) {
    if (state.query.isEmpty()) return
    // Keyed on the state object, so a new state instance gets a lambda that clears its own query.
    val onClear = remember(state) { { state.query = "" } }
    IconButton(onClick = onClear, content = { Icon(Icons.Rounded.Close, contentDescription = null) })
}

/** Чип формата: «Все форматы» или конкретное расширение верхним регистром. */
@Composable
private fun FormatLabel(f: String) {
    val upper = f.uppercase()
    // A blank extension means all formats; otherwise "mp4" shows as "MP4".
    AppText(if (upper.isBlank()) "Все форматы" else upper)
}

private fun SemanticsPropertyReceiver.entryMenuDescription(e: SharedMediaEntry) {
    contentDescription = "Действия: ${e.name}"
}

/** Содержимое плитки: превью и, для видео, оверлей со значком воспроизведения и длительностью. */
@Composable
private fun BoxScope.MediaTileContent(
    media: @Composable (SharedMediaEntry, Modifier) -> Unit,
    e: SharedMediaEntry,
) {
    // The preview is emitted first so the duration row, placed later in the same Box, draws on top
    // of it.
    media(e, Modifier.fillMaxSize())
    if (e.video) {
        // Outer padding keeps the pill 4dp off the tile edges; clip comes before background so the
        // translucent fill gets rounded corners.
        Row(
            Modifier
                .align(Alignment.BottomStart)
                .padding(4.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color.Black.copy(alpha = 0.5f))
                .padding(horizontal = 4.dp, vertical = 1.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.PlayArrow, null, Modifier.size(12.dp), tint = Color.White)
            // With no duration, only the play icon shows.
            e.durationMs?.let { AppText(playClock(it), color = Color.White, fontSize = 11.sp) }
        }
    }
}
