package com.zenmerex.app.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.R
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.NowState
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.ui.theme.ZenmeRexTheme
import com.zenmerex.app.ui.theme.LocalChatStyle
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.theme.SectionHeader

/** Voice-note transcriber for audio bubbles; `null` when none is provided. */
val LocalVoiceTranscriber: ProvidableCompositionLocal<VoiceTranscriber?> =
    compositionLocalOf { null }

@Composable
internal fun EmptyEpisodes() {
    Text(
        stringResource(R.string.podcast_empty),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = SectionHeader,
    )
}

/** The global now-playing state, but only when it is THIS item and it has no error. */
@Composable
private fun rememberNow(id: String): NowState? {
    // Subscribes to the global state, so every bubble recomposes when any item's playback changes.
    val now by NowPlaying.state.collectAsState()
    // A different id and a set error both give null, so callers treat a failed item the same as
    // one that is not playing.
    return now?.takeIf { it.item.id == id && it.error == null }
}

/**
 * Seeks within the item when now is non-null. Otherwise it starts the item through toggle at the
 * chosen position, passing queue along unchanged.
 */
private fun seekOrStart(
    now: NowState?,
    item: PlayItem,
    queue: () -> List<PlayItem>,
    fraction: Float,
    duration: Long,
) {
    // The fraction scales duration into the same unit as startAtMs, truncated by toLong(). For
    // example, 132000 × 0.5 gives 66000.
    val target = (duration * fraction).toLong()
    if (now != null) NowPlaying.seekTo(target) else NowPlaying.toggle(item.id, queue, startAtMs = target)
}

/** Round, filled button for audio bubbles; [content] gets the colour to draw its label/icon in. */
@Composable
fun BubbleRoundButton(
    mine: Boolean,
    ink: Color,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    // on = the colour for whatever label/icon goes on the button.
    content: @Composable (on: Color) -> Unit,
) {
    // Outgoing buttons are filled with ink itself, so their label cannot use ink and takes the
    // accent chosen below. Incoming buttons pair primary with onPrimary.
    val fill = if (mine) ink else MaterialTheme.colorScheme.primary
    // On an outgoing bubble the label takes the style's first outgoing colour, else the skin's `userBubble` when it is set and differs from `ink`, else the scheme's primary.
    val on = if (mine) {
        val accent = LocalChatStyle.current.look.outColors.firstOrNull()?.let(::Color)
            ?: LocalExtraColors.current.userBubble.takeIf { it != Color.Unspecified && it != ink }
            ?: MaterialTheme.colorScheme.primary
        accent
    } else {
        MaterialTheme.colorScheme.onPrimary
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(fill),
        contentAlignment = Alignment.Center,
    ) { content(on) }
}

@Preview
@Composable
private fun PreviewAudioPlayerSpeech() {
    ZenmeRexTheme(themeId = "indigo", isDark = true) {
        AudioPlayer(
            item = PlayItem(
                id = "1",
                title = "Briefing",
                durationSeconds = 132.0,
                mine = true,
            ),
            queue = { emptyList() },
            inkColor = Color.White,
            waveColor = MaterialTheme.colorScheme.onPrimary,
            subtitle = "01:24 · alex",
            unplayed = true,
        )
    }
}

@Preview
@Composable
private fun PreviewAudioPlayerMech() {
    ZenmeRexTheme(themeId = "indigo", isDark = false) {
        AudioPlayer(
            item = PlayItem(
                id = "2",
                title = "ep 48 · magnetico",
                durationSeconds = 2940.0,
            ),
            queue = { emptyList() },
            inkColor = MaterialTheme.colorScheme.onSurface,
            waveColor = MaterialTheme.colorScheme.primary,
            subtitle = "49:00 · sample host",
            unplayed = false,
        )
    }
}
