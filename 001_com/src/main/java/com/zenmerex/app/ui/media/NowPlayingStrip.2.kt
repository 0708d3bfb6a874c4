package com.zenmerex.app.ui.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.player.MusicRepeat
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.NowState
import com.zenmerex.app.platform.onSecondaryClick
import com.zenmerex.app.ui.chat.MessageActionsMenu
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Notice

@Composable
fun MusicPlayerContent(s: NowState, onDismiss: () -> Unit) {
    val playlist by NowPlaying.music.collectAsState()
    val known by NowPlaying.known.collectAsState()
    var more by remember { mutableStateOf(false) }
    var order by remember { mutableStateOf(false) }
    var speedSheet by remember { mutableStateOf(false) }
    // The speed sheet opens from a long click on the speed chip. Its dismiss callback is what
    // clears the flag.
    if (speedSheet) SpeedSheet(s.speed, NowPlaying::setSpeed) { speedSheet = false }
    val ink = MaterialTheme.colorScheme.onSurface
    val accent = MaterialTheme.colorScheme.primary
    val cover = rememberCover(s.tags)
    val actions = itemActions(s.item, onDismiss)
    // The panel is capped at 720dp. The list takes weight(1f, fill = false), so a short queue
    // shrinks to fit while a long one scrolls. The controls below stay on screen either way.
    Column(Modifier.fillMaxWidth()
        .heightIn(max = 720.dp)
        .semantics { testTag = TestTags.MUSIC_PANEL }) {
        if (playlist.loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // The count is items.size, so it can grow while the history search is still loading.
        AppText("Очередь · ${playlist.items.size}" + if (playlist.loading) " · ищу в истории" else "",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))
        LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
            // Row keys put the index before the track key, so a track queued twice still gets a
            // unique key. An error replaces the whole list, and rows still show while loading once
            // something is playing.
            when {
                // The spinner row shows only while loading with nothing playing. Once an item
                // exists, the rows are drawn during the load.
                playlist.loading && s.item == null -> item {
                    Row(Modifier.padding(20.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        AppText("  Собираю очередь…",
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                playlist.error != null -> item {
                    // playlist is a delegated property, so Kotlin can't smart-cast error after the
                    // null check in the branch condition.
                    AppText(playlist.error!!, color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(20.dp))
                }
                else -> itemsIndexed(playlist.items, { i, it -> "$i/${it.key}" }) { i, it ->
                    val cur = playlist.currentIndex
                    // Row position relative to the current track. For example, with currentIndex
                    // 3, row 5 gets 2 and reads "Дальше · 2", and row 1 gets -2 and reads
                    // "Сыграно".
                    val distance = i - cur
                    // Only rows within two places of the current one show a resolving spinner. A
                    // farther resolving row falls through to the failed, known or note icon.
                    val neighbour = distance in -2..2
                    val on = distance == 0
                    // Only rows after the current one get a remove button, so played rows and the
                    // playing row can't be unqueued from here.
                    ListRow(
                        modifier = if (on) Modifier.semantics(mergeDescendants = true) {
                            stateDescription = "Сейчас играет"
                        } else Modifier,
                        title = it.title,
                        subtitle = it.notice ?: when {
                            distance == 0 -> "Сейчас играет"
                            distance < 0 -> "Сыграно"
                            else -> "Дальше · ${distance}"
                        },
                        onClick = { NowPlaying.jump(i, playlist.items) },
                        className = TestTags.MUSIC_TRACK_ROW,
                        leading = {
                            when {
                                // The playing row's icon reads NowPlaying.s directly, not the s
                                // parameter.
                                on -> Icon(
                                    if (NowPlaying.s.value.playing) Icons.Rounded.GraphicEq
                                    else Icons.Rounded.Pause, null, tint = accent)
                                it.resolving && neighbour ->
                                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                                it.failed -> Icon(Icons.Rounded.ErrorOutline, null,
                                    tint = MaterialTheme.colorScheme.error)
                                it.key in known -> Icon(Icons.Rounded.Check, null,
                                    tint = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f))
                                else -> Icon(Icons.Rounded.MusicNote, null,
                                    tint = MaterialTheme.colorScheme.outline)
                            }
                        },
                        trailing = { _, _ ->
                            if (distance > 0) RoundIconButton(
                                { NowPlaying.unqueue(i) }, "Убрать из очереди", false) {
                                Icon(Icons.Rounded.Close, null,
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        })
                }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (cover != null) Image(cover, "Обложка",
                    Modifier.padding(end = 12.dp).size(56.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop)
                Column(Modifier.weight(1f)) {
                    AppText(s.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    AppText(s.subtitle ?: "Неизвестен", maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium)
                }
                SpeedChip(s.speed, NowPlaying::cycleSpeed,
                    onLongClick = { speedSheet = true }, accent = accent,
                    Modifier.padding(horizontal = 2.dp))
                RoundIconButton(onDismiss, "Свернуть плеер") {
                    Icon(Icons.Rounded.KeyboardArrowDown, null)
                }
            }
            // Seeking is allowed only with a known positive duration and no load or error in
            // progress. Otherwise a drag would have no length to map onto.
            SeekArea(s.progress, s.durationMs, { NowPlaying.seekTo(it) },
                Modifier.fillMaxWidth().height(36.dp),
                !s.loading && s.error == null && s.durationMs > 0) { p, _ ->
                val track = Modifier.fillMaxWidth().height(4.dp)
                LinearProgressIndicator({ p }, track, color = accent,
                    trackColor = Color.Unspecified, strokeCap = StrokeCap.Round)
            }
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween) {
                AppText(playClock(s.positionMs),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
                AppText(playClock(s.durationMs),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
            }
            Row(Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                // The label and icon follow the repeat value read at this composition. The click
                // handler reads playlist.repeat again when it fires.
                val repeat = playlist.repeat
                val repeatLabel = when (repeat) {
                    MusicRepeat.Off -> "Без повтора"
                    MusicRepeat.All -> "Повторять всё"
                    MusicRepeat.One -> "Повторять трек"
                }
                Box {
                    Box(Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        // Тап переключает режим повтора по кругу, долгий или правый клик открывает меню порядка.
                        .combinedClickable(
                            onClickLabel = "Повтор: $repeatLabel",
                            onLongClickLabel = "Порядок и повтор",
                            onLongClick = { order = true },
                            onClick = { NowPlaying.setMusicRepeat(when (playlist.repeat) {
                                MusicRepeat.Off -> MusicRepeat.All
                                MusicRepeat.All -> MusicRepeat.One
                                MusicRepeat.One -> MusicRepeat.Off
                            }) })
                        .onSecondaryClick { order = true }
                        .semantics { testTag = TestTags.MUSIC_REPEAT; stateDescription = repeatLabel },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(when (repeat) {
                            MusicRepeat.One -> Icons.Rounded.RepeatOne
                            else -> Icons.Rounded.Repeat }, null,
                            tint = if (repeat == MusicRepeat.Off)
                                MaterialTheme.colorScheme.onSurfaceVariant else accent)
                    }
                    // The order menu sits in the same Box as the repeat button, so it opens
                    // anchored there. It is reached by long click or secondary click.
                    if (order) OrderMenu(playlist, { order = false })
                }
                RoundIconButton({ NowPlaying.previous() }, "Предыдущий трек",
                    enabled = !s.loading) {
                    Icon(Icons.Filled.SkipPrevious, null, tint = ink,
                        modifier = Modifier.size(28.dp))
                }
                // With an error present, the middle button shows Replay but still calls resume
                // when not playing.
                RoundIconButton({ if (s.playing) NowPlaying.pause() else NowPlaying.resume() },
                    if (s.playing) "Пауза" else "Слушать") {
                    when {
                        // Loading is checked first, so a spinner hides any error icon until
                        // loading ends.
                        s.loading -> CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                        s.error != null -> Icon(Icons.Rounded.Replay, null, tint = ink)
                        else -> Icon(if (s.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            null, tint = ink, modifier = Modifier.size(26.dp))
                    }
                }
                // Next needs hasNext, while previous is only blocked during loading.
                RoundIconButton({ NowPlaying.next() }, "Следующий трек",
                    enabled = s.hasNext && !s.loading) {
                    Icon(Icons.Filled.SkipNext, null, tint = ink,
                        modifier = Modifier.size(28.dp))
                }
                Box {
                    RoundIconButton({ more = true }, "Ещё") {
                        Icon(Icons.Rounded.MoreVert, null, tint = ink)
                    }
                    // The shared message actions menu gets one extra item. It closes the menu
                    // before opening the route chooser.
                    MessageActionsMenu(more,
                        { more = false }, actions) {
                        DropdownMenuItem(text = { Text("Слушать с…") },
                            leadingIcon = { Icon(Icons.Rounded.Cast, null) },
                            onClick = { more = false; openRouteChooser() })
                    }
                }
            }
            // Playback and queue errors are separate notices and can both show. One retries
            // playback through resume, the other reloads the queue.
            s.error?.let { Notice(it, error = true, "Повторить", onClick = { NowPlaying.resume() }) }
            playlist.error?.let {
                Notice(it, error = true, "Повторить загрузку",
                    onClick = { NowPlaying.loadMusic() })
            }
        }
    }
}
