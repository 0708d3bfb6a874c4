/*
 * Shows one playable item as a card, choosing a voice or music row by the item's kind and giving
 * both the theme's onSurface color as ink; VoiceTranscript puts transcript content from
 * TranscriptUnder into a padded box.
 */
package com.zenmerex.app.ui.media

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.R
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.core.voice.VoiceTranscriber
import kotlinx.coroutines.launch

/**
 * Only the music row receives the detail text, so it is ignored for voice items. Queue and actions
 * go to either row.
 */
@Composable
private fun AudioCard(
    item: PlayItem,
    queue: () -> Unit,
    detail: String,
    actions: List<ClipAction>,
    modifier: Modifier = Modifier,
) {
    Surface(modifier = modifier) {
        // This color is read once here and passed explicitly to whichever row is drawn.
        val ink = MaterialTheme.colorScheme.onSurface
        Box(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            // Voice messages and music share the card but not the row layout.
            if (item.kind == PlayKind.Voice) {
                VoiceMessageRow(item, queue, false, ink, actions = actions)
            } else {
                MusicRow(item, queue, false, ink, detail, actions = actions)
            }
        }
    }
}

/** Transcript under a voice message, padded and drawn in the row's ink. */
@Composable
private fun VoiceTranscript(
    transcriber: VoiceTranscriber,
    item: PlayItem,
    ink: Color,
) {
    TranscriptUnder(transcriber, item) { content ->
        Box(Modifier.padding(top = 6.dp, end = 4.dp)) {
            // TranscriptUnder supplies a content block that takes a color. Calling it inside the
            // box keeps the padding here and the text color with the row.
            content(ink)
        }
    }
}
