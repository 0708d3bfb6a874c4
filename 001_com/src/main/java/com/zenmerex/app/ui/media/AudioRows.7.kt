package com.zenmerex.app.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.core.voice.VoiceTranscripts
import com.zenmerex.app.ui.AppText

// Кнопка расшифровки голосового: «А→», пока текст не раскрыт, спиннер во время расшифровки
// и стрелка вверх, когда расшифровка готова и раскрыта. Тап передаётся в [VoiceTranscriber.tap].
// [fill] задаёт фон под значок вместо полупрозрачного акцентного цвета.
@Composable
fun TranscriptButton(
    transcriber: VoiceTranscriber,
    item: PlayItem,
    mine: Boolean,
    ink: Color,
    modifier: Modifier = Modifier.padding(start = 6.dp),
    fill: Color? = null,
) {
    val states by transcriber.store.states.collectAsState()
    val folded by transcriber.store.folded.collectAsState()
    // No entry for this id gives null, which falls through to the "Расшифровать" label and the
    // arrow-plus-A icon.
    val state = states[item.id]
    // A Done transcript counts as open unless its id is in folded, so a finished transcript shows
    // expanded until it is folded.
    val open = state is VoiceTranscripts.State.Done && item.id !in folded
    // Own messages reuse the caller's ink; others take the theme's primary colour.
    val tint = if (mine) ink else MaterialTheme.colorScheme.primary
    // Working is checked first, and open before plain Done, because open implies Done and would
    // otherwise take the "show" label.
    val stateLabel = when {
        state is VoiceTranscripts.State.Working -> "Расшифровываю"
        open -> "Скрыть расшифровку"
        state is VoiceTranscripts.State.Done -> "Показать расшифровку"
        else -> "Расшифровать"
    }
    // Clicks are disabled while transcribing, so taps during that time never reach tap.
    val working = state is VoiceTranscripts.State.Working
    // Область нажатия 44×44, сама подложка значка меньше — 34×28.
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = working.not(), onClickLabel = stateLabel) { transcriber.tap(item) }
            .semantics { contentDescription = stateLabel },
        contentAlignment = Alignment.Center,
    ) {
        // When fill is given it replaces the 14% alpha tint background.
        Box(
            modifier = Modifier
                .size(width = 34.dp, height = 28.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(fill ?: tint.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            if (state is VoiceTranscripts.State.Working) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = tint,
                    strokeWidth = 2.dp,
                )
            } else if (open) {
                // Icons pass a null contentDescription because the outer Box's semantics already
                // announce stateLabel, so screen readers don't read it twice.
                Icon(
                    Icons.Rounded.KeyboardArrowUp,
                    contentDescription = null,
                    tint = tint,
                    modifier = Modifier.size(20.dp),
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.AutoMirrored.Rounded.ArrowForward,
                        contentDescription = null,
                        tint = tint,
                        modifier = Modifier.size(12.dp),
                    )
                    AppText(
                        "A",
                        color = tint,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

// Расшифровка под голосовым, в цвете [ink].
@Composable
private fun VoiceTranscript(
    transcriber: VoiceTranscriber,
    item: PlayItem,
    ink: Color,
) {
    // The content lambda takes a colour, and here it is always given ink.
    TranscriptUnder(transcriber, item) { content ->
        content(ink)
    }
}
