package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SharedMediaEntry

// Draws one shared-media entry as a clipped, tinted tile with its action menu.
@Composable
private fun MediaTile(
    e: SharedMediaEntry,
    modifier: Modifier,
    onOpen: (SharedMediaEntry) -> Unit,
    actions: (SharedMediaEntry) -> List<MessageAction>,
    media: @Composable (SharedMediaEntry, Modifier) -> Unit,
) {
    // Keyed on onOpen and e so the click lambda keeps its identity across recompositions and is
    // rebuilt only when the entry or callback changes.
    val open = remember(onOpen, e) { { onOpen(e) } }
    // Clip comes before background so the fill is drawn inside the shape.
    EntryMenu(e, actions, open, modifier.clip(RoundedCornerShape(0.dp)).background(MaterialTheme.colorScheme.surfaceContainerHigh)) {
        // Media fills whatever size the caller's modifier gives the tile.
        media(e, Modifier.fillMaxSize())
    }
}
