package com.zenmerex.app.ui.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.ui.chat.MessageAction
import com.zenmerex.app.ui.chat.attachmentClicks
import com.zenmerex.app.ui.AppText

/** Голосовое сообщение с транскрипцией по кнопке. */
@Composable
fun VoiceMessageRow(
    item: PlayItem,
    queue: () -> List<PlayItem>,
    mine: Boolean,
    ink: Color,
    meta: (@Composable () -> Unit)? = null,
    actions: List<MessageAction> = emptyList(),
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val now = rememberNow(item.id)
    // A missing state counts as not playing, which also selects the play glyph and the "Слушать"
    // label.
    val playing = now?.playing == true
    // The player's duration is used only when it is positive. With no playback state or a zero
    // length, the item's own duration is used, so durationMs 0 falls back to item.durationMs.
    val duration = now?.durationMs?.takeIf { it > 0 } ?: item.durationMs
    var speedSheet by remember { mutableStateOf(false) }
    // Транскрипция доступна, только пока строка активна.
    val transcriber = LocalVoiceTranscriber.current?.takeIf { enabled }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Тап — воспроизведение (только если строка активна); действия — из меню сообщения.
            BubbleRoundButton(
                mine,
                ink,
                Modifier
                    .clip(CircleShape)
                    .attachmentClicks(
                        if (enabled) ({ NowPlaying.toggle(item.id, queue) }) else null,
                        if (playing) "Пауза" else "Слушать",
                        { actions },
                    ),
            ) { tint ->
                PlayGlyph(
                    playing,
                    now?.loading == true,
                    tint,
                )
            }
            Spacer(Modifier.width(10.dp))
            // The weight lets the seek column take the width left over by the play button and the
            // transcript button.
            Column(modifier = Modifier.weight(1f)) {
                // Without playback state the bar sits at 0. The seek handler still receives now,
                // which may be null, along with the resolved duration.
                SeekArea(
                    now?.progress ?: 0f,
                    duration,
                    { onSeekProgress(now, item, queue, duration, it) },
                    Modifier
                        .height(26.dp)
                        .fillMaxWidth(),
                    enabled,
                ) { shown, seeking ->
                    SeekContent(item, now, ink, shown, seeking)
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // While playback state has a position, the clock shows it. Otherwise it shows
                    // the full duration, so an idle row reads as its length.
                    AppText(
                        playClock(now?.positionMs ?: duration),
                        color = ink.copy(alpha = 0.72f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Чип скорости — только когда есть состояние воспроизведения.
                    now?.let {
                        SpeedChip(
                            it.speed,
                            NowPlaying::cycleSpeed,
                            { speedSheet = true },
                            ink.copy(alpha = 0.85f),
                            Modifier
                                .padding(start = 4.dp)
                                .height(24.dp),
                        )
                    }
                    // The weighted spacer pushes meta to the far end of the row.
                    Spacer(Modifier.weight(1f))
                    meta?.invoke()
                }
            }
            // The button appears only when a transcriber is provided and the row is enabled, the
            // same condition as the transcript text below.
            transcriber?.let {
                TranscriptButton(it, item, mine, ink)
            }
        }
        // Текст транскрипта — под полоской голосового.
        transcriber?.let { VoiceTranscript(it, item, ink) }
    }
    // Лист скорости; без состояния воспроизведения сразу закрывается.
    if (speedSheet) {
        now?.let {
            SpeedSheet(
                it.speed,
                NowPlaying::setSpeed,
                { speedSheet = false },
            )
        } ?: run { speedSheet = false }
    }
}

/** CompositionLocal транскрибера голосовых сообщений. */
internal val LocalVoiceTranscriber: ProvidableCompositionLocal<VoiceTranscriber?> =
    compositionLocalOf { null }
