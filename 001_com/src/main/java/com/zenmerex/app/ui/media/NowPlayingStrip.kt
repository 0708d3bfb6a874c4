package com.zenmerex.app.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.NowState
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.ui.AppText

/**
 * Открывает чат по его идентификатору: тап по голосовой строке ведёт в чат этой записи.
 * Null, если не задан — тогда голосовая строка не кликабельна.
 */
val LocalOpenPlayingChat = compositionLocalOf<((String) -> Unit)?> { null }

/**
 * Содержимое полосы «сейчас играет»: кнопки, подпись записи, скорость, перемотка
 * и вход в полноэкранный плеер музыки.
 */
@Composable
private fun StripContent(s: NowState) {
    val accent = MaterialTheme.colorScheme.primary
    var speedSheet by remember { mutableStateOf(false) }
    // owner-токен определяет, какой экземпляр полосы открыл полноэкранный плеер
    val owner = remember { Any() }
    val shownBy by NowPlaying.playerShown.collectAsState()
    // The shared playerShown holds the token of whichever strip opened the full player. Identity
    // comparison means only that strip composes it, even when several strips are on screen.
    val fullPlayer = shownBy === owner
    val openChat = LocalOpenPlayingChat.current
    val music = s.item.kind == PlayKind.Music

    // Accessibility services read the strip's controls as one group before moving on.
    Column(Modifier.fillMaxWidth().semantics { isTraversalGroup = true }) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(start = 4.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One button toggles playback. Its label and icon follow the current playing state.
            RoundIconButton(
                { if (s.playing) NowPlaying.pause() else NowPlaying.resume() },
                if (s.playing) "Пауза" else "Слушать",
                content = {
                    Icon(
                        if (s.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = null,
                        tint = accent,
                    )
                },
            )
            val err = s.error
            Box(
                // Тап по записи: у треков — полноэкранный плеер, у голосовых — чат записи,
                // если он известен.
                Modifier.weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .then(
                        when {
                            music -> Modifier.clickable(onClickLabel = "Открыть плеер") {
                                // Claim ownership before loading, so this strip is the one that
                                // shows the player when its state changes.
                                NowPlaying.playerShown.value = owner
                                NowPlaying.loadMusic()
                            }
                            openChat != null && s.item.chat != null ->
                                Modifier.clickable(onClickLabel = "Открыть чат") { openChat(s.item.chat) }
                            else -> Modifier
                        },
                    ).padding(horizontal = 4.dp, vertical = 8.dp),
            ) {
                when {
                    // An error replaces the whole caption and gets two lines instead of one.
                    err != null -> AppText(
                        err, color = MaterialTheme.colorScheme.error, overflow = TextOverflow.Ellipsis,
                        maxLines = 2, style = MaterialTheme.typography.bodySmall,
                    )
                    else -> {
                        // У трека — исполнитель жирным и название; у голосового — текст
                        // жирным и время записи
                        val line = buildAnnotatedString {
                            pushStyle(SpanStyle(fontWeight = FontWeight.SemiBold))
                            // The Elvis fallback applies only inside the music branch. Voice items
                            // always show the title.
                            append(if (music) s.subtitle ?: "Неизвестен" else s.title)
                            pop()
                            append(if (music) " - ${s.title}" else " ${voiceWhen(s.item.at)}")
                        }
                        AppText(line, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            // Скорость — только у голосовых без ошибки: тап — следующая скорость,
            // второй обработчик открывает лист скорости.
            if (s.error == null && !music) {
                SpeedChip(
                    s.speed, NowPlaying::cycleSpeed, { speedSheet = true }, accent,
                    Modifier.padding(horizontal = 2.dp),
                )
            }
            RoundIconButton(
                { NowPlaying.close() }, "Закрыть плеер",
                content = { Icon(Icons.Filled.Close, contentDescription = null) },
            )
        }
        // Перемотка только когда длительность известна и нет ошибки
        val seekable = s.durationMs > 0L && s.error == null
        // The seek value is a fraction of the duration. For example, 0.25 of 200000 ms seeks to
        // 50000 ms. When durationMs is 0 or there is an error, seeking is off, so a zero duration
        // is never multiplied.
        SeekArea(
            s.progress, s.durationMs, onSeek = { NowPlaying.seekTo((it * s.durationMs).toLong()) },
            Modifier.fillMaxWidth().height(10.dp), seekable,
        ) { progress, dragging ->
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().height(if (dragging) 4.dp else 2.dp),
                color = accent,
            )
        }
    }

    // The open state of the speed sheet is local to this strip and is not shared with other
    // instances.
    if (speedSheet) {
        SpeedSheet(s.speed, NowPlaying::setSpeed, onDismiss = { speedSheet = false })
    }
    // Полноэкранный плеер музыки; скрывает его только тот экземпляр полосы, что открыл.
    if (fullPlayer && music) {
        FullMusicPlayer(onDismiss = {
            if (NowPlaying.playerShown.value === owner) NowPlaying.playerShown.value = null
        })
    }
}
