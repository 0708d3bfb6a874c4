/*
 * Renders the global now-playing strip and the full music player sheet it can open, both driven by
 * shared NowPlaying state flows. NowPlayingStrip collects NowPlaying.state and passes each
 * non-null snapshot to StripContent, which draws play/pause, the item caption, speed and seek
 * controls. Taps on the caption go to the chat of a voice item or open the music player. The
 * player is shown while NowPlaying.playerShown holds the identity token of the strip instance that
 * opened it. Apart from flags for sheets and menus, controls change nothing locally: they call
 * NowPlaying methods, and the UI updates when the collected flows emit.
 */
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import com.zenmerex.app.core.player.MusicRepeat
import com.zenmerex.app.platform.onSecondaryClick
import com.zenmerex.app.ui.chat.MessageActionsMenu
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.core.player.MusicOrder
import com.zenmerex.app.core.player.MusicQueueState
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.DropdownMenuItem
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.runtime.MutableState
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.IconButton
import androidx.compose.runtime.ProvidableCompositionLocal
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.ui.chat.MessageAction
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.ui.platform.testTag
import com.zenmerex.app.core.player.AudioTags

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
    // The primary colour is read once and reused as the tint for the play icon, the speed chip and
    // the progress line, so all three follow the theme together.
    val accent = MaterialTheme.colorScheme.primary
    // Local flag for the speed sheet. It belongs to this strip instance, so opening the sheet here
    // does not open it in another strip.
    var speedSheet by remember { mutableStateOf(false) }
    // owner-токен определяет, какой экземпляр полосы открыл полноэкранный плеер
    val owner = remember { Any() }
    // Collecting playerShown recomposes every strip when any strip opens or closes the full
    // player, so each can recheck whether it is the owner.
    val shownBy by NowPlaying.playerShown.collectAsState()
    // Identity comparison with this instance's token. If two strips are composed at once, only the
    // one whose token was stored in playerShown shows the full player.
    val fullPlayer = shownBy === owner
    val openChat = LocalOpenPlayingChat.current
    // Every branch below splits on this flag: music items get an artist-and-title caption and a
    // tap that opens the player; voice items get a text-and-time caption, a speed chip and a tap
    // that opens their chat.
    val music = s.item.kind == PlayKind.Music

    // Marking the column as a traversal group makes accessibility services read the button row and
    // the seek area together, before moving on to nearby content.
    Column(Modifier.fillMaxWidth().semantics { isTraversalGroup = true }) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(start = 4.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The same button pauses or resumes depending on s.playing, and its label and icon
            // swap with it, so the spoken action always matches the tap.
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
            // The error is copied into a local val so the when below can smart-cast it to a
            // non-null String for AppText.
            val err = s.error
            Box(
                // Тап по записи: у треков — полноэкранный плеер, у голосовых — чат записи,
                // если он известен.
                Modifier.weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .then(
                        when {
                            // The owner token is stored first, which makes fullPlayer true for
                            // this instance on the next recomposition. loadMusic is then asked to
                            // fill the queue that the player lists.
                            music -> Modifier.clickable(onClickLabel = "Открыть плеер") {
                                NowPlaying.playerShown.value = owner
                                NowPlaying.loadMusic()
                            }
                            // Both the host's chat opener and the item's chat id must be present.
                            // Otherwise the plain Modifier below leaves the caption without a
                            // click handler or click label.
                            openChat != null && s.item.chat != null ->
                                Modifier.clickable(onClickLabel = "Открыть чат") { openChat(s.item.chat) }
                            else -> Modifier
                        },
                    ).padding(horizontal = 4.dp, vertical = 8.dp),
            ) {
                // An error replaces the caption entirely, and is allowed two lines instead of one
                // so that more of the message fits.
                when {
                    err != null -> AppText(
                        err, color = MaterialTheme.colorScheme.error, overflow = TextOverflow.Ellipsis,
                        maxLines = 2, style = MaterialTheme.typography.bodySmall,
                    )
                    else -> {
                        // У трека — исполнитель жирным и название; у голосового — текст
                        // жирным и время записи
                        val line = buildAnnotatedString {
                            // Only the first part is semibold: pushStyle opens the span and pop
                            // closes it before the second append, so that text stays regular
                            // weight.
                            pushStyle(SpanStyle(fontWeight = FontWeight.SemiBold))
                            // For a track with no subtitle the bold part falls back to
                            // "Неизвестен", so the line reads, for example, "Неизвестен - Song".
                            append(if (music) s.subtitle ?: "Неизвестен" else s.title)
                            pop()
                            // For a voice item with at <= 0, voiceWhen returns an empty string, so
                            // only a trailing space follows the bold text.
                            append(if (music) " - ${s.title}" else " ${voiceWhen(s.item.at)}")
                        }
                        AppText(line, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            // Скорость — только у голосовых без ошибки: тап — следующая скорость,
            // второй обработчик открывает лист скорости.
            if (s.error == null && !music) {
                // The chip receives two callbacks: cycleSpeed as the primary action, and a lambda
                // that only raises speedSheet. Rendering the sheet is left to the block after the
                // column.
                SpeedChip(
                    s.speed, NowPlaying::cycleSpeed, { speedSheet = true }, accent,
                    Modifier.padding(horizontal = 2.dp),
                )
            }
            // Closing goes through NowPlaying.close. Once the state becomes null, NowPlayingStrip
            // animates the strip away using its last held snapshot.
            RoundIconButton(
                { NowPlaying.close() }, "Закрыть плеер",
                content = { Icon(Icons.Filled.Close, contentDescription = null) },
            )
        }
        // Перемотка только когда длительность известна и нет ошибки
        val seekable = s.durationMs > 0L && s.error == null
        // onSeek multiplies the fraction by the duration. For example, 0.25 of a 200000 ms item
        // seeks to 50000 ms. The seekable flag keeps a zero duration from mapping every drag to 0
        // ms.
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

    // The sheet sits outside the Column but is still part of this composable, so it stays only
    // while this strip, and therefore a non-null state, is composed.
    if (speedSheet) {
        SpeedSheet(s.speed, NowPlaying::setSpeed, onDismiss = { speedSheet = false })
    }
    // Полноэкранный плеер музыки; скрывает его только тот экземпляр полосы, что открыл.
    if (fullPlayer && music) {
        // The dismiss callback clears playerShown only if it still holds this strip's token. If
        // another strip has taken the player over in the meantime, its session is left alone.
        MusicPlayerContent(s, onDismiss = {
            if (NowPlaying.playerShown.value === owner) NowPlaying.playerShown.value = null
        })
    }
}

/**
 * Full music player: the queue list sits on top, and below it the current track, seek bar, clock,
 * transport row, repeat and order controls, and error notices. Queue data comes from
 * NowPlaying.music, and known tags from NowPlaying.known.
 */
@Composable
fun MusicPlayerContent(s: NowState, onDismiss: () -> Unit) {
    // The queue state supplies items, loading, error, repeat, order and shuffle. Each emission
    // recomposes the whole player.
    val playlist by NowPlaying.music.collectAsState()
    // known is checked with the in operator against track ids to choose the check-mark icon for
    // rows that are not current.
    val known by NowPlaying.known.collectAsState()
    // Flags for the "more" actions menu and the order menu. They are remembered here, so they
    // reset whenever the player leaves composition.
    var more by remember { mutableStateOf(false) }
    var order by remember { mutableStateOf(false) }
    var speedSheet by remember { mutableStateOf(false) }
    // The speed sheet is declared before the Column. Its position in code does not affect its
    // placement, only when it enters composition.
    if (speedSheet) SpeedSheet(s.speed, NowPlaying::setSpeed) { speedSheet = false }
    val ink = MaterialTheme.colorScheme.onSurface
    val accent = MaterialTheme.colorScheme.primary
    // The cover is derived from s.tags through rememberCover. When it is null, the Image is
    // skipped and the title column takes the space.
    val cover = rememberCover(s.tags)
    // actions is a lambda, not a list, so the host's action provider runs only when the menu
    // invokes it.
    val actions = itemActions(s.item)
    // The 720 dp cap together with the LazyColumn's weight(1f, fill = false) lets the queue grow
    // with its content but yield space. Past the cap, the list scrolls and the controls below stay
    // visible.
    Column(Modifier.fillMaxWidth()
        .heightIn(max = 720.dp)
        .semantics { testTag = TestTags.MUSIC_PANEL }) {
        if (playlist.loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // The count reflects items already loaded. While loading continues, " · ищу в истории" is
        // appended, for example "Очередь · 12 · ищу в истории".
        AppText("Очередь · ${playlist.items.size}" + if (playlist.loading) " · ищу в истории" else "",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))
        LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
            // Branch order matters. A loading queue with no current item shows a spinner, a queue
            // error comes next, and only then are items listed. This means a loading queue with a
            // current item still lists whatever is loaded.
            when {
                playlist.loading && s.item == null -> item {
                    Row(Modifier.padding(20.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        AppText("  Собираю очередь…",
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // The !! is covered by the null check in this same branch condition. It is needed
                // because error is read through a property of a delegated state value, which does
                // not smart-cast.
                playlist.error != null -> item {
                    AppText(playlist.error!!, color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(20.dp))
                }
                else -> itemsIndexed(playlist.items, { i, it -> "$i/${it.id}" }) { i, it ->
                    val cur = playlist.items.indexOfFirst { x -> x.id == s.item.id }
                    // cur is the current track's index. For example, with cur = 3, row 1 gets -2
                    // ("Сыграно"), row 3 gets 0 ("Сейчас играет"), and row 5 gets 2 ("Дальше ·
                    // 2").
                    val distance = i - cur
                    // neighbour is true for the current row and up to two rows on either side.
                    val neighbour = distance in -2..2
                    val on = distance == 0
                    ListRow(
                        modifier = if (on) Modifier.semantics(mergeDescendants = true) {
                            stateDescription = "Сейчас играет"
                        } else Modifier,
                        title = it.title ?: it.name,
                        subtitle = when {
                            // This subtitle repeats the state description so the current row is
                            // marked visually as well as to accessibility services.
                            distance == 0 -> "Сейчас играет"
                            distance < 0 -> "Сыграно"
                            else -> "Дальше · ${distance}"
                        },
                        onClick = { NowPlaying.selectMusic(it.id) },
                        className = TestTags.MUSIC_TRACK_ROW,
                        leading = {
                            when {
                                // On the current row the icon reflects playback: an equaliser
                                // glyph while playing, a pause glyph otherwise, both in the accent
                                // colour.
                                on -> Icon(
                                    if (s.playing) Icons.Rounded.GraphicEq
                                    else Icons.Rounded.Pause, null, tint = accent)
                                neighbour && s.loading && distance == 0 ->
                                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                                // Rows whose id has an entry in known get a faded check mark.
                                // Other rows get a plain note icon in the outline colour.
                                it.id in known -> Icon(Icons.Rounded.Check, null,
                                    tint = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f))
                                else -> Icon(Icons.Rounded.MusicNote, null,
                                    tint = MaterialTheme.colorScheme.outline)
                            }
                        },
                        trailing = { _, _ ->
                            if (distance > 0) RoundIconButton(
                                { NowPlaying.unqueue(i) }, "Убрать из очереди", false) {
                                // The remove button appears only for upcoming rows (distance > 0).
                                // unqueue receives the row index, not the track id.
                                Icon(Icons.Rounded.Close, null,
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        })
                }
            }
        }
        // The half-alpha divider separates the scrolling queue from the fixed controls below it.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The cover is cropped into a rounded 56 dp square, with 12 dp of space before the
                // title column.
                if (cover != null) Image(cover, "Обложка",
                    Modifier.padding(end = 12.dp).size(56.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop)
                // The weight makes the title column take whatever width the cover, speed chip and
                // collapse button leave over.
                Column(Modifier.weight(1f)) {
                    AppText(s.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    // Uses the same "Неизвестен" fallback as the strip caption, so both show the
                    // same artist text.
                    AppText(s.subtitle ?: "Неизвестен", maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium)
                }
                // Unlike in the strip, the speed chip appears here regardless of error state.
                SpeedChip(s.speed, NowPlaying::cycleSpeed,
                    { speedSheet = true }, accent,
                    Modifier.padding(horizontal = 2.dp))
                // Collapsing runs the onDismiss passed in. For StripContent, that clears
                // playerShown only when it still holds that strip's token.
                RoundIconButton(onDismiss, "Свернуть плеер") {
                    Icon(Icons.Rounded.KeyboardArrowDown, null)
                }
            }
            // Here seeking also needs the track not to be loading. The handler is musicPlayerSeek,
            // which turns the fraction into milliseconds the same way the strip does.
            SeekArea(s.progress, s.durationMs, { musicPlayerSeek(s, it) },
                Modifier.fillMaxWidth().height(36.dp),
                !s.loading && s.error == null && s.durationMs > 0) { p, _ ->
                val track = Modifier.fillMaxWidth().height(4.dp)
                // An unspecified track colour and round caps draw the 4 dp line.
                LinearProgressIndicator({ p }, track, color = accent,
                    trackColor = Color.Unspecified, strokeCap = StrokeCap.Round)
            }
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween) {
                // Elapsed time on the left, total duration on the right, both formatted by
                // playClock from milliseconds.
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
                // repeat is read once for the label and the icon. The click handler below reads
                // playlist.repeat again when the tap happens.
                val repeat = playlist.repeat
                val repeatLabel = when (repeat) {
                    MusicRepeat.Off -> "Без повтора"
                    MusicRepeat.All -> "Повторять всё"
                    MusicRepeat.One -> "Повторять трек"
                }
                // The outer Box anchors the order menu to the repeat button.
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
                                // Each tap moves one step: Off to All, All to One, One back to
                                // Off. Three taps return to the starting mode.
                                MusicRepeat.Off -> MusicRepeat.All
                                MusicRepeat.All -> MusicRepeat.One
                                MusicRepeat.One -> MusicRepeat.Off
                            }) })
                        .onSecondaryClick { order = true }
                        .semantics { testTag = TestTags.MUSIC_REPEAT; stateDescription = repeatLabel },
                        contentAlignment = Alignment.Center
                    ) {
                        // Only One gets its own glyph. Off and All share the repeat icon, with Off
                        // drawn in the muted colour and All in the accent.
                        Icon(when (repeat) {
                            MusicRepeat.One -> Icons.Rounded.RepeatOne
                            else -> Icons.Rounded.Repeat }, null,
                            tint = if (repeat == MusicRepeat.Off)
                                MaterialTheme.colorScheme.onSurfaceVariant else accent)
                    }
                    // OrderMenu is composed only while order is true. Its dismiss callback sets
                    // order back to false, which removes it.
                    if (order) OrderMenu(playlist, { order = false })
                }
                // Previous is disabled only while loading. Next below also needs s.hasNext.
                RoundIconButton({ NowPlaying.previous() }, "Предыдущий трек",
                    enabled = !s.loading) {
                    Icon(Icons.Filled.SkipPrevious, null, tint = ink,
                        modifier = Modifier.size(28.dp))
                }
                // The click is the same pause/resume toggle as in the strip. Only the icon changes
                // with state: a spinner while loading, a replay glyph on error, otherwise pause or
                // play.
                RoundIconButton({ if (s.playing) NowPlaying.pause() else NowPlaying.resume() },
                    if (s.playing) "Пауза" else "Слушать") {
                    when {
                        s.loading -> CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                        s.error != null -> Icon(Icons.Rounded.Replay, null, tint = ink)
                        else -> Icon(if (s.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            null, tint = ink, modifier = Modifier.size(26.dp))
                    }
                }
                RoundIconButton({ NowPlaying.next() }, "Следующий трек",
                    enabled = s.hasNext && !s.loading) {
                    Icon(Icons.Filled.SkipNext, null, tint = ink,
                        modifier = Modifier.size(28.dp))
                }
                // The Box anchors the actions menu to the "Ещё" button. MessageActionsMenu
                // receives the open flag, a close callback and the deferred actions lambda.
                Box {
                    RoundIconButton({ more = true }, "Ещё") {
                        Icon(Icons.Rounded.MoreVert, null, tint = ink)
                    }
                    MessageActionsMenu(more, { more = false }, actions)
                }
            }
            // A playback error offers a retry through resume. A queue error below offers a retry
            // through loadMusic. Both notices can show at once.
            s.error?.let { Notice(it, error = true, "Повторить", onClick = { NowPlaying.resume() }) }
            playlist.error?.let {
                Notice(it, error = true, "Повторить загрузку",
                    onClick = { NowPlaying.loadMusic() })
            }
        }
    }
}

/**
 * Меню порядка плейлиста: всегда раскрыто, закрывается через [onDismiss].
 */
@Composable
private fun OrderMenu(playlist: MusicQueueState, onDismiss: () -> Unit) {
    // expanded is fixed at true, so whether the menu is shown depends only on whether the caller
    // composes OrderMenu.
    DropdownMenu(expanded = true, onDismissRequest = onDismiss) {
        OrderItems(playlist, onDismiss)
    }
}

/**
 * Пункты меню: по одному на каждый [MusicOrder] (выбор уходит в [NowPlaying.setMusicOrder])
 * и последний — переключатель перемешивания.
 */
@Composable
private fun OrderItems(playlist: MusicQueueState, onDismiss: () -> Unit) {
    // One item per MusicOrder entry, in declaration order. Choosing one applies the order and
    // closes the menu in the same click.
    for (o in MusicOrder.entries) {
        DropdownMenuItem(
            text = { orderLabel(o) },
            onClick = { NowPlaying.setMusicOrder(o); onDismiss() },
            trailingIcon = { orderCheckIcon(playlist, o) },
        )
    }
    // The shuffle item sends the negation of the current flag, so each tap flips it.
    DropdownMenuItem(
        text = { Text("Shuffle") },
        onClick = { NowPlaying.setMusicShuffle(!playlist.shuffle); onDismiss() },
        trailingIcon = { shuffleCheckIcon(playlist) },
    )
}

// Полоса прогресса под полосой «Сейчас играет», прижата к нижнему краю.
@Composable
private fun stripSeekLine(accent: Color, p: Float, dragging: Boolean) {
    // Bottom alignment keeps the line at the lower edge of the 10 dp box.
    Box(Modifier.fillMaxWidth().height(10.dp), contentAlignment = Alignment.BottomCenter) {
        SeekLine(p, accent, dragging = dragging)
    }
}

// Содержимое листа полного плеера.
@Composable
private fun ColumnScope.fullMusicPlayerContent(s: NowState, onDismiss: () -> Unit) {
    MusicPlayerContent(s, onDismiss)
}

/**
 * Extension on the semantics receiver, so it can be passed directly to Modifier.semantics.
 */
private fun SemanticsPropertyReceiver.musicPlayerSemantics() {
    contentDescription = "Полный плеер"
}

// Очередь треков, ключ строки — id трека.
private fun LazyListScope.musicPlayerItems(
    playlist: State<MusicQueueState>,
    onDismiss: () -> Unit,
    s: NowState,
    known: State<Map<String, AudioTags.Info>>,
) {
    items(playlist.value.items, key = { it.id }) {
    }
}

// Доля позиции (0..1) переводится в миллисекунды трека.
private fun musicPlayerSeek(s: NowState, it: Float) {
    // Same conversion as in the strip: for example, 0.5 of a 180000 ms track seeks to 90000 ms.
    // The toLong conversion drops any fractional millisecond.
    NowPlaying.seekTo((it * s.durationMs).toLong())
}

@Composable
private fun musicPlayerSeekLine(accent: Color, p: Float, dragging: Boolean) {
    // Индикатор всегда рисуется в режиме перетаскивания.
    Box(Modifier.fillMaxWidth().height(36.dp), contentAlignment = Alignment.Center) {
        // The 36 dp box matches the seek area height of the full player and centres the line
        // vertically.
        SeekLine(p, accent, dragging = true)
    }
}

// This file holds one slice of the now-playing strip's screen code: the
// accessibility label for repeat, the transport and menu icons, and the
// order-selection menu items. OrderItems is declared elsewhere.

private fun repeatContentDescription(repeatLabel: String, receiver: SemanticsPropertyReceiver) {
    // Builds the spoken label from the repeat label, for example "Повтор: Без повтора".
    receiver.contentDescription = "Повтор: $repeatLabel"
}

@Composable
private fun skipPreviousIcon(ink: Color) {
    // A 30 dp rounded skip glyph with no description of its own, so a surrounding button has to
    // supply the label.
    Icon(
        imageVector = androidx.compose.material.icons.Icons.Rounded.SkipPrevious,
        contentDescription = null,
        modifier = Modifier.size(30.dp),
        tint = ink,
    )
}

@Composable
private fun playPauseGlyph(s: NowState, ink: Color) {
    // Delegates to PlayGlyph at 40 dp, passing both playing and loading so it can choose its
    // drawing.
    PlayGlyph(s.playing, s.loading, ink, 40.dp)
}

@Composable
private fun skipNextIcon(ink: Color) {
    // Mirror of skipPreviousIcon: same size and tint, with the next-track glyph.
    Icon(
        imageVector = androidx.compose.material.icons.Icons.Rounded.SkipNext,
        contentDescription = null,
        modifier = Modifier.size(30.dp),
        tint = ink,
    )
}

@Composable
private fun moreIcon(ink: Color) {
    // Undescribed glyph; the button that wraps it carries the "Ещё" label.
    Icon(Icons.Rounded.MoreVert, contentDescription = null, tint = ink)
}

@Composable
private fun queueMenuSection(playlistDelegate: State<MusicQueueState>, moreDelegate: MutableState<Boolean>) {
    // The divider separates the order items from the menu entries above them.
    HorizontalDivider()
    // The state is read once per composition, so the items reflect the queue at that moment.
    val state = playlistDelegate.value
    // Closing any order item sets moreDelegate to false, which closes the enclosing "more" menu.
    OrderItems(playlist = state, onDismiss = remember { { moreDelegate.value = false } })
}

@Composable
private fun orderMenuContent(playlist: MusicQueueState, onDismiss: () -> Unit, columnScope: ColumnScope) {
    // apply only makes the scope the receiver. OrderItems does not use ColumnScope, so the items
    // render the same way as in OrderMenu.
    columnScope.apply {
        OrderItems(playlist = playlist, onDismiss = onDismiss)
    }
}

@Composable
private fun orderLabel(order: MusicOrder) {
    // NewestFirst gets "Сначала новые". Every other MusicOrder entry falls through to "Сначала
    // старые".
    AppText(
        if (order == MusicOrder.NewestFirst) "Сначала новые" else "Сначала старые",
    )
}

@Composable
private fun orderCheckIcon(playlist: MusicQueueState, order: MusicOrder) {
    // The check mark appears only next to the order equal to the queue's current one, so at most
    // one order item is ticked.
    if (playlist.order == order) {
        Icon(Icons.Rounded.Check, null)
    }
}

@Composable
private fun shuffleCheckIcon(playlist: MusicQueueState) {
    // Ticked exactly while shuffle is on. Together with OrderItems, each tap flips the tick.
    if (playlist.shuffle) {
        Icon(Icons.Rounded.Check, null)
    }
}

/**
 * Hosts provide a function from a played item to its actions. With the default null, itemActions
 * yields an empty list and the menu has no actions.
 */
val LocalPlayerActions: ProvidableCompositionLocal<((PlayItem) -> List<MessageAction>)?> = compositionLocalOf { null }

/** Глобальный «сейчас играет» бар: появляется, когда [NowPlaying.state] не null. */
@Composable
fun NowPlayingStrip(modifier: Modifier = Modifier) {
    // Each emission replaces the state. A null value starts the exit animation but does not clear
    // shown.
    val state by NowPlaying.state.collectAsState()
    // На выходе удерживаем последнее значение — иначе strip "схлопнется" пустотой.
    var shown by remember { mutableStateOf(state) }
    // The update runs during composition, so shown always equals the latest non-null state. If
    // state starts out null, shown starts null too and nothing is drawn until a value arrives.
    if (state != null) shown = state
    // Visibility follows the live state, while the content uses shown. This way, the exit
    // animation shrinks and fades the last item instead of an empty box.
    AnimatedVisibility(
        visible = state != null,
        modifier = modifier,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
    ) {
        // The let skips content only when shown has never been non-null. This can only happen
        // while visible is false.
        shown?.let { n ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primaryContainer),
            ) {
                // StripContent gets the held snapshot, so during exit it still has a complete
                // NowState to draw.
                StripContent(n)
            }
        }
    }
}

// «Сегодня → только время, иначе «дата время» (ru), чтобы понимать «когда» у голосовых.
fun voiceWhen(at: Long): String {
    // Missing or non-positive timestamps yield an empty string instead of a date near 1970.
    if (at <= 0L) return ""
    val loc = java.util.Locale.forLanguageTag("ru")
    val dayFmt = java.text.SimpleDateFormat("yyyyMMdd", loc)
    // The day check compares yyyyMMdd strings of now and at, both formatted in the default time
    // zone. Two timestamps on the same calendar day match, even hours apart.
    val isToday = dayFmt.format(java.util.Date(System.currentTimeMillis())) == dayFmt.format(java.util.Date(at))
    // Today the result is only the time, such as "в 14:05". On other days, the day number and
    // abbreviated month come first.
    val pattern = if (isToday) "'в' HH:mm" else "d MMM 'в' HH:mm"
    return java.text.SimpleDateFormat(pattern, loc).format(java.util.Date(at))
}

/** The actions the host offers for [item] (save, forward, …), from [LocalPlayerActions]. */
@Composable
private fun itemActions(item: PlayItem): () -> List<MessageAction> {
    // The provider is read from the composition local, so different hosts can offer different
    // actions for the same item.
    val of = LocalPlayerActions.current
    // The lambda is remembered per provider and item, so the menu gets a stable lambda until
    // either changes. The provider runs only when the lambda is invoked, and orEmpty turns a
    // missing provider into an empty list.
    return remember(of, item) { { of?.invoke(item).orEmpty() } }
}

/** Test tags of the full music player. */
private object TestTags {
    /**
     * These strings are applied via semantics testTag and Modifier.testTag, so UI tests can find
     * the panel, the queue rows and the repeat button.
     */
    const val MUSIC_PANEL = "music-panel"
    const val MUSIC_TRACK_ROW = "music-track-row"
    const val MUSIC_REPEAT = "music-repeat"
}

/**
 * A row of the music queue: [leading] mark, [title] over [subtitle], a tap goes to [onClick];
 * [trailing] gets whether the row is hovered and pressed. [className] tags it for tests.
 */
@Composable
private fun ListRow(
    modifier: Modifier,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    className: String,
    leading: @Composable () -> Unit,
    trailing: @Composable (hovered: Boolean, pressed: Boolean) -> Unit,
) {
    // One interaction source is shared by clickable and hoverable, so the hovered and pressed
    // flags below come from the same events that drive the ripple.
    val interaction = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    // The hovered and pressed flags recompose the row when they change and are passed to trailing.
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    // The caller's modifier comes first, so the semantics set in MusicPlayerContent apply to the
    // whole clickable row.
    Row(
        modifier.fillMaxWidth().testTag(className)
            .clickable(interaction, LocalIndication.current, onClick = onClick)
            .hoverable(interaction)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 24 dp box keeps titles aligned, whichever leading icon or spinner is shown.
        Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) { leading() }
        // The weighted text column takes the remaining width, so trailing content such as the
        // remove button stays at the right edge.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            AppText(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The subtitle is limited to one line but has no ellipsis overflow, unlike the title.
            AppText(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, maxLines = 1)
        }
        // trailing is always called. For rows that are not upcoming, MusicPlayerContent's lambda
        // simply draws nothing.
        trailing(hovered, pressed)
    }
}
