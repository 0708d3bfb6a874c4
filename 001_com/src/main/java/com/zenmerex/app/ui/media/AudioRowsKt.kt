package com.zenmerex.app.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.core.voice.VoiceTranscripts
import com.zenmerex.app.ui.AppText

// Shows an item's finished transcript (unless folded), or the failure message and its
// optional action, inside the frame supplied by the caller.
@Composable
fun TranscriptUnder(
    transcriber: VoiceTranscriber,
    item: PlayItem,
    frame: @Composable (content: @Composable (ink: Color) -> Unit) -> Unit,
) {
    // Both collections are observed, so any change to an item's state or fold status recomposes
    // this row.
    val states by transcriber.store.states.collectAsState()
    val folded by transcriber.store.folded.collectAsState()
    val state = states[item.id]
    // A failure shows even when the item is folded; folding hides only a finished transcript. A
    // missing entry or any other state draws nothing, not even the frame.
    if (state !is VoiceTranscripts.State.Done || item.id in folded) {
        if (state !is VoiceTranscripts.State.Failed) return
    }
    // From here on the state can only be Done or Failed.
    frame { ink ->
        when (state) {
            is VoiceTranscripts.State.Done -> AppText(
                text = state.text,
                color = if (state.text == "(в записи нет слов)") ink.copy(alpha = 0.72f) else ink,
                style = MaterialTheme.typography.bodyMedium,
            )
            is VoiceTranscripts.State.Failed -> Column {
                AppText(state.message, color = ink.copy(alpha = 0.72f), style = MaterialTheme.typography.labelMedium)
                // Without an action, only the message is shown.
                state.action?.let { action ->
                    Box(
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .heightIn(min = 44.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(
                                onClickLabel = action.label,
                                onClick = remember(transcriber, item, action) {
                                    { transcriber.tap(item, action) }
                                },
                            ),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The visible pill sits inside a Box with a 44dp minimum height, so the
                        // tap area stays at least that tall while the chip stays compact.
                        AppText(
                            text = action.label,
                            color = ink,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(ink.copy(alpha = 0.14f))
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                        )
                    }
                }
            }
        }
    }
}
