@file:JvmName("NowPlayingStripKt")

package com.zenmerex.app.ui.media

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.ui.chat.MessageAction

/**
 * The default is null, so callers must handle the case where no screen provided a handler.
 */
val LocalOpenPlayingChat: ProvidableCompositionLocal<((String) -> Unit)?> = compositionLocalOf { null }

/**
 * The default is null; without a provider there are no extra actions for an item.
 */
val LocalPlayerActions: ProvidableCompositionLocal<((PlayItem) -> List<MessageAction>)?> = compositionLocalOf { null }

/** Глобальный «сейчас играет» бар: появляется, когда [NowPlaying.state] не null. */
@Composable
fun NowPlayingStrip(modifier: Modifier = Modifier) {
    val state by NowPlaying.state.collectAsState()
    // На выходе удерживаем последнее значение — иначе strip "схлопнется" пустотой.
    var shown by remember { mutableStateOf(state) }
    // Copy only non-null values, so while the exit animation runs, the strip still draws the last
    // item after the state turns null.
    if (state != null) shown = state
    AnimatedVisibility(
        visible = state != null,
        modifier = modifier,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
    ) {
        // This is null only if no state has been seen since this composable entered composition.
        shown?.let { n ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primaryContainer),
            ) {
                Row(
                    Modifier.fillMaxWidth().height(54.dp).padding(start = 10.dp, end = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.secondaryContainer), contentAlignment = Alignment.Center) {
                        if (n.isVideo) Icon(Icons.Default.Tv, null, tint = MaterialTheme.colorScheme.onSecondaryContainer, modifier = Modifier.size(16.dp))
                        else AlbumArt(url = n.artUrl, size = 40.dp, fallbackIcon = Icons.Default.MusicNote)
                    }
                    // The subtitle wins, then the current item's title, then an ellipsis, so the
                    // row never shows blank text.
                    Text(text = n.subtitle ?: n.current?.title ?: "…", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(horizontal = 10.dp))
                    IconButton(onClick = { NowPlaying.togglePause() }, modifier = Modifier.size(36.dp)) { Icon(if (n.paused) Icons.Default.PlayArrow else Icons.Default.Pause, null, modifier = Modifier.size(18.dp)) }
                    IconButton(onClick = { NowPlaying.stop() }, modifier = Modifier.size(36.dp)) { Icon(Icons.Default.Stop, null, modifier = Modifier.size(18.dp)) }
                }
                // Тонкий индикатор прогресса под strip'ом.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), progress = { n.progress.coerceIn(0f, 1f) })
            }
        }
    }
}

// «Сегодня → только время, иначе «дата время» (ru), чтобы понимать «когда» у голосовых.
fun voiceWhen(at: Long): String {
    // Zero or a negative timestamp means no time is known, so the caption is left empty.
    if (at <= 0L) return ""
    val loc = java.util.Locale.forLanguageTag("ru")
    val dayFmt = java.text.SimpleDateFormat("yyyyMMdd", loc)
    // Two instants fall on the same day when their calendar dates match in the device's default
    // time zone; the clock time does not count.
    val isToday = dayFmt.format(java.util.Date(System.currentTimeMillis())) == dayFmt.format(java.util.Date(at))
    // A time from today gives just "в 14:05". An older time adds the day and the short Russian
    // month name before it.
    val pattern = if (isToday) "'в' HH:mm" else "d MMM 'в' HH:mm"
    return java.text.SimpleDateFormat(pattern, loc).format(java.util.Date(at))
}
