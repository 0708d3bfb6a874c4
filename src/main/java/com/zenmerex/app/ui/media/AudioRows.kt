/*
 * Renders audio attachments as Compose rows and cards: voice notes, music tracks, list entries and
 * compact cards. Every one reads the single global NowPlaying state through rememberNow, so only
 * the row whose item is current and error-free shows progress, speed and a pause glyph; every
 * other row draws idle. Taps go to NowPlaying.toggle with the caller's queue supplier, and drags
 * on a seek area go through seekOrStart, which either seeks the current item or starts an idle one
 * at the chosen offset. Voice rows can also show a transcription button and text, driven by the
 * states map and folded set of the transcriber's store. Cover decoding and local-copy checks run
 * on the IO dispatcher inside produceState.
 */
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
import org.jetbrains.compose.resources.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zenmerex.shared.generated.resources.Res
import zenmerex.shared.generated.resources.podcast_empty
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.NowState
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.ui.theme.ZenmeRexTheme
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.core.player.PlayKind
import java.io.File
import com.zenmerex.app.ui.theme.LocalChatStyle
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.theme.SectionHeader
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.ui.chat.MessageAction
import com.zenmerex.app.ui.chat.attachmentClicks
import com.zenmerex.app.ui.AppText
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.ui.chat.MessageActionsMenu
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import com.zenmerex.app.core.player.AudioTags
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.zenmerex.app.core.voice.VoiceTranscripts
import com.zenmerex.app.ui.people.Waveform

/** Voice-note transcriber for audio bubbles; `null` when none is provided. */
val LocalVoiceTranscriber: ProvidableCompositionLocal<VoiceTranscriber?> =
    compositionLocalOf { null }

/**
 * Shows the podcast_empty string resource in the section-header style, dimmed to the scheme's
 * onSurfaceVariant colour.
 */
@Composable
internal fun EmptyEpisodes() {
    Text(
        stringResource(Res.string.podcast_empty),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = SectionHeader,
    )
}

/** The global now-playing state, but only when it is THIS item and it has no error. */
@Composable
private fun rememberNow(id: String): NowState? {
    val now by NowPlaying.state.collectAsState()
    // An item that is current but has an error counts as not current here, so its rows draw idle
    // and a seek on them goes to toggle rather than seekTo.
    return now?.takeIf { it.item.id == id && it.error == null }
}

/**
 * Turns a seek fraction into milliseconds and applies it. If the row's item is current it seeks in
 * place; otherwise it starts the item through toggle, beginning at that offset. Example: duration
 * 132_000 and fraction 0.25 give target 33_000, so an idle voice note starts 33 s in. The fraction
 * is not clamped here, and a zero duration always yields a target of 0.
 */
private fun seekOrStart(
    now: NowState?,
    item: PlayItem,
    queue: () -> List<PlayItem>,
    fraction: Float,
    duration: Long,
) {
    val target = (duration * fraction).toLong()
    if (now != null) NowPlaying.seekTo(target) else NowPlaying.toggle(item.id, queue, startMs = target)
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
    // Outgoing bubbles fill the button with the bubble's ink colour, and incoming ones use the
    // theme primary, so the label colour below has to contrast with that fill.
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
    // The clip comes before the background so the fill is painted as a circle, and the caller's
    // modifier is applied first so its own clip and click handling wrap the whole button.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(fill),
        contentAlignment = Alignment.Center,
    ) { content(on) }
}

/**
 * Design-time preview of an outgoing voice note in the dark theme, with a 132-second item whose
 * fetch passes a File named after the item straight to its callback.
 */
@Preview
@Composable
private fun PreviewAudioPlayerSpeech() {
    ZenmeRexTheme(ThemeMode.Dark, false) {
        VoiceMessageRow(
            item = PlayItem("1", PlayKind.Voice, "voice.wav", title = "Briefing", durationMs = 132_000, fetch = { it(File("voice.wav")) }),
            queue = { emptyList() },
            mine = true,
            ink = Color.White,
        )
    }
}

/**
 * Design-time preview of an incoming music row in the light theme, with ink taken from onSurface
 * and a detail string supplied for the time line.
 */
@Preview
@Composable
private fun PreviewAudioPlayerMech() {
    ZenmeRexTheme(ThemeMode.Light, false) {
        MusicRow(
            item = PlayItem("2", PlayKind.Music, "ep48.mp3", title = "ep 48 · magnetico", durationMs = 2_940_000, fetch = { it(File("ep48.mp3")) }),
            queue = { emptyList() },
            mine = false,
            ink = MaterialTheme.colorScheme.onSurface,
            detail = "49:00 · sample host",
        )
    }
}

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
    // Null unless this voice note is the current, error-free item, and every live value below
    // falls back to the item's own data when it is null.
    val now = rememberNow(item.id)
    val playing = now?.playing == true
    // A live duration of 0 or less is ignored, which happens before the player knows the length.
    // For example, a live 0 with item.durationMs 132_000 gives 132_000.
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
            Column(modifier = Modifier.weight(1f)) {
                // When the item is idle the progress is 0, and the seek callback captures this
                // composition's now, so a drag on an idle note starts playback through
                // seekOrStart. The waveform only fills while now is non-null.
                SeekArea(
                    now?.progress ?: 0f,
                    duration,
                    { seekOrStart(now, item, queue, it, duration) },
                    Modifier
                        .height(26.dp)
                        .fillMaxWidth(),
                    enabled,
                ) { shown, seeking ->
                    voiceWaveContent(item, now, ink)(shown, seeking)
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // While the item is current this shows the playback position; when it is idle
                    // it shows the whole duration, so an unplayed 132_000 ms note shows its full
                    // length.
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
                    Spacer(Modifier.weight(1f))
                    meta?.invoke()
                }
            }
            // The transcript button exists only while a transcriber is provided and the row is
            // enabled, because transcriber was already nulled for disabled rows.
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

/**
 * Artist label used by MusicRow when neither the live tags nor the known-tags map give an artist.
 */
private const val ARTIST_UNKNOWN = "Неизвестен"

/**
 * Строка трека: обложка или круглая кнопка воспроизведения, название, меню действий,
 * полоса перемотки (во время игры) или исполнитель, и строка времени.
 */
@Composable
fun MusicRow(
    item: PlayItem,
    queue: () -> List<PlayItem>,
    mine: Boolean,
    ink: Color,
    detail: String?,
    meta: (@Composable () -> Unit)? = null,
    actions: List<MessageAction> = emptyList(),
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val now = rememberNow(item.id)
    val known by NowPlaying.known.collectAsState()
    // Live tags from the current state win. Otherwise the tags NowPlaying has already learned for
    // this id are used, so an idle row can still show a title, artist and cover.
    val tags = now?.tags ?: known[item.id]
    val playing = now?.playing == true
    // Длительность: из живого состояния, если она больше нуля, иначе из тегов, иначе из элемента.
    val duration = now?.durationMs?.takeIf { it > 0L }
        ?: tags?.durationMs
        ?: item.durationMs
    // Starts as true until the IO check finishes, so the download badge never flashes on first
    // composition. The onClick just below is remembered per item and queue, so the lambda keeps
    // the same identity across recompositions and is null when the row is disabled.
    val hasCopy = rememberHasCopy(item, now)
    var menu by remember { mutableStateOf(false) }
    // При enabled = false клика по обложке/кнопке нет.
    val onClick = if (!enabled) null else remember(item, queue) {
        { NowPlaying.toggle(item.id, queue) }
    }
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        val cover = rememberCover(tags)
        val artist = tags?.artist ?: ARTIST_UNKNOWN
        // The provider is remembered per actions list, so the click modifiers and the menu get the
        // same lambda until the list changes.
        val actionsProvider = remember(actions) { { actions } }
        val clickLabel = if (playing) "Пауза" else "Слушать"
        // The badge shows only when no local copy was found and the item is not current. Once
        // playback or loading starts, now is non-null and the badge goes away even before the copy
        // check reruns.
        val dlBadge = !hasCopy && now == null
        // The TopStart Box lets the badge be aligned to the BottomEnd corner of whichever 48 dp
        // control is drawn, so it overlaps the cover or the button.
        Box(contentAlignment = Alignment.TopStart) {
        // With a cover, the image is cropped to 48 dp and darkened by a 32 % black layer, and the
        // glyph is always white on top of it rather than following ink.
        if (cover != null) {
            Box(
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)).attachmentClicks(onClick, clickLabel, actionsProvider),
                contentAlignment = Alignment.Center,
            ) {
                Image(cover, null, modifier = Modifier.size(48.dp), contentScale = ContentScale.Crop)
                Box(modifier = Modifier.size(48.dp).background(Color.Black.copy(alpha = 0.32f)), contentAlignment = Alignment.Center) {
                    PlayGlyph(playing, now?.loading == true, Color.White)
                }
            }
        } else {
            // Without a cover, the round button is used at the same 48 dp as the cover, with an
            // enlarged 30 dp glyph.
            BubbleRoundButton(mine, ink,
                Modifier.clip(CircleShape).attachmentClicks(onClick, clickLabel, actionsProvider), 48.dp,
            ) { on -> PlayGlyph(playing, now?.loading == true, on, 30.dp) }
        }
        // Значок скачивания: поверх обложки и круглой кнопки, в углу.
        if (dlBadge) DownloadBadge(mine, ink, Modifier.align(Alignment.BottomEnd))
        }
        Spacer(Modifier.width(10.dp))

        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppText(
                    tags?.title ?: item.name,
                    color = ink,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // The overflow button is composed only when there are actions, so rows without
                // actions give the title the whole width.
                if (actions.isNotEmpty()) {
                    Box(contentAlignment = Alignment.TopStart) {
                        Box(
                            modifier = Modifier.size(24.dp).clip(CircleShape).clickable(onClickLabel = "Действия") { menu = true },
                            contentAlignment = Alignment.Center,
                        ) { Icon(Icons.Rounded.MoreVert, "Действия: ${item.name}", tint = ink.copy(alpha = 0.72f), modifier = Modifier.size(20.dp)) }
                        // The menu sits in the same Box as its 24 dp trigger, so it opens anchored
                        // to that button; the menu flag is local to this row.
                        MessageActionsMenu(menu, { menu = false }, actionsProvider)
                    }
                }
            }
            // The seek line replaces the artist line only while this item is current. Its handler
            // is remembered per state, item, queue and duration, because it captures now to choose
            // between seeking and starting.
            if (now != null) {
                SeekArea(now.progress, duration, remember(now, item, queue, duration) { musicSeekHandler(now, item, queue, duration) },
                    modifier = Modifier.fillMaxWidth().height(20.dp),
                ) { f, br -> musicSeekLineContent(ink)(f, br) }
            } else {
                AppText(artist, color = ink.copy(alpha = 0.72f), style = MaterialTheme.typography.labelMedium,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                val position = now?.positionMs ?: 0L
                // With a known duration this shows "position / duration", where the position is 0
                // when idle. With no duration it shows detail, or just the position when detail is
                // null. For example, duration 0 and detail "49:00 · sample host" shows that detail
                // text.
                val clock = if (duration > 0L) "${playClock(position)} / ${playClock(duration)}"
                    else detail ?: playClock(position)
                AppText(clock, color = ink.copy(alpha = 0.72f), style = MaterialTheme.typography.labelSmall, maxLines = 1)
                Spacer(Modifier.weight(1f))
                meta?.invoke()
            }
        }
    }
}

/** Audio row: play button, title, subtitle and the [trailing] slot to the right of the text. */
@Composable
fun AudioListRow(
    item: PlayItem,
    /** Queue supplier handed to [NowPlaying.toggle] when the row's button is pressed. */
    queue: () -> List<PlayItem>,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    /** Content placed to the right of the text. */
    trailing: @Composable () -> Unit = {},
) {
    // The list row follows the same current-item rule as the bubbles but always uses
    // incoming-style colours.
    val now = rememberNow(item.id)
    val playing = now?.playing == true
    val actionLabel = if (playing) "Пауза" else "Слушать"
    // Whether a copy of this item is already available.
    val hasLocal = rememberHasCopy(item, now)
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box stacks the download badge over the button's bottom-end corner.
        Box(contentAlignment = Alignment.TopStart) {
            val ink = MaterialTheme.colorScheme.onSurface
            // Remembered per item and queue, so the click lambda passed to clickable stays stable
            // while those are unchanged.
            val tap = remember(item, queue) { { NowPlaying.toggle(item.id, queue) } }
            BubbleRoundButton(
                mine = false,
                ink = ink,
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(onClickLabel = actionLabel, onClick = tap),
            ) { ent -> PlayGlyph(playing = playing, loading = now?.loading == true, tint = ent) }
            // The download badge only when there is no copy and the row is inactive.
            if (!hasLocal && now == null) DownloadBadge(mine = false, ink = MaterialTheme.colorScheme.onSurface, modifier = Modifier.align(Alignment.BottomEnd))
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            AppText(
                title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // While the item is current with a positive duration, the subtitle is replaced by
            // "position / duration". Otherwise the caller's subtitle is shown, including while the
            // length is still unknown.
            AppText(
                if (now != null && now.durationMs > 0) "${playClock(now.positionMs)} / ${playClock(now.durationMs)}" else subtitle,
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
        trailing()
    }
}

/**
 * Whether a local copy of the item exists. The check runs on the IO dispatcher
 * and is redone when the item's cache key or the loading flag of [now] changes;
 * until it finishes the answer is `true`.
 */
@Composable
private fun rememberHasCopy(item: PlayItem, now: NowState?): Boolean {
    // loading is null when the item is not current, so the key also changes when the item becomes
    // current or stops being current, and not only when loading flips.
    val loading = now?.loading
    // produceState restarts its block whenever cacheKey or loading changes and keeps the previous
    // answer until the new check finishes. The initial true means the badge is hidden until the
    // first result arrives.
    val here by produceState(initialValue = true, item.cacheKey, loading) {
        value = withContext(Dispatchers.IO) { hasCopyHere(item) }
    }
    return here
}

/**
 * Small round download mark: a surface-coloured ring around a filled disc with a
 * down arrow. When [mine], the disc takes [ink] and the arrow the surface colour;
 * otherwise they take the theme's primary and onPrimary colours.
 */
@Composable
private fun DownloadBadge(mine: Boolean, ink: Color, modifier: Modifier) {
    // Same colour rule as BubbleRoundButton: ink on outgoing bubbles, primary otherwise.
    val fill = if (mine) ink else MaterialTheme.colorScheme.primary
    // The first clip and surface background draw an 18 dp ring. The 2 dp padding followed by a
    // second clip and fill leaves a 14 dp disc inside, which separates the badge from the button
    // underneath.
    Box(
        modifier
            .size(18.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surface)
            .padding(2.dp)
            .clip(CircleShape)
            .background(fill),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.Rounded.ArrowDownward,
            null,
            modifier = Modifier.size(11.dp),
            tint = if (mine) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.onPrimary
        )
    }
}

/**
 * Decodes the cover bytes from the tags off the main thread, once per cover.
 * Null when the tags carry no cover.
 */
@Composable
fun rememberCover(tags: AudioTags.Info?): androidx.compose.ui.graphics.ImageBitmap? {
    // Null when there are no tags or the tags have no cover, in which case the result stays null.
    val coverBytes = tags?.cover
    // The initial value is null, so rows draw the round button until decoding finishes. The block
    // reruns whenever coverBytes changes as a produceState key, and the decode runs on the IO
    // dispatcher.
    return produceState<androidx.compose.ui.graphics.ImageBitmap?>(initialValue = null, coverBytes) {
        value = coverBytes?.let { withContext(Dispatchers.IO) { decodeCover(it) } }
    }.value
}

/** An audio card showing a track's header and playback controls. */
@Composable
fun AudioCard(
    item: PlayItem,
    queue: () -> List<PlayItem>,
    detail: String?,
    actions: List<MessageAction>? = emptyList(),
    modifier: Modifier = Modifier,
) {
    // The card's width is kept between 240 and 320 dp whatever the caller's modifier sets, and its
    // background is the surfaceContainerHigh colour.
    Surface(
        modifier = modifier.widthIn(min = 240.dp, max = 320.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column(Modifier.padding(10.dp)) {
            // A null actions list is treated as empty, so the header hides its menu.
            AudioHeader(item, detail, actions.orEmpty())
            Spacer(Modifier.height(6.dp))
            AudioControls(item, queue)
        }
    }
}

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
    // Both flows are keyed by item id: states holds each item's transcription progress or result,
    // and folded holds the ids whose finished text the user has hidden.
    val states by transcriber.store.states.collectAsState()
    val folded by transcriber.store.folded.collectAsState()
    val state = states[item.id]
    // Open means a finished transcript that is currently expanded. A Done item whose id is in
    // folded counts as closed and shows the "A→" glyph again.
    val open = state is VoiceTranscripts.State.Done && item.id !in folded
    val tint = if (mine) ink else MaterialTheme.colorScheme.primary
    // The branches are checked in order, so Working wins over everything. A Done item gets the
    // hide or show label depending on folded, and anything else, including Failed or no state,
    // offers to start transcribing.
    val stateLabel = when {
        state is VoiceTranscripts.State.Working -> "Расшифровываю"
        open -> "Скрыть расшифровку"
        state is VoiceTranscripts.State.Done -> "Показать расшифровку"
        else -> "Расшифровать"
    }
    // While transcription is running the tap target is disabled, so repeated taps cannot reach tap
    // until the state leaves Working.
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
        // The visible plate is 34×28 dp inside the 44 dp touch target. fill, when given, replaces
        // the 14 % tint.
        Box(
            modifier = Modifier
                .size(width = 34.dp, height = 28.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(fill ?: tint.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph follows the same priority as the label: a spinner while working, an up
            // arrow while open, otherwise the arrow and "A".
            if (state is VoiceTranscripts.State.Working) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = tint,
                    strokeWidth = 2.dp,
                )
            } else if (open) {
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
    // The frame only calls the content with ink, so the transcript is laid out directly in the
    // caller's column without any extra container.
    TranscriptUnder(transcriber, item) { content ->
        content(ink)
    }
}

// Seek callback of the voice message row: jumps to the fraction, or starts the item there.
private fun voiceSeekHandler(now: NowState, item: PlayItem, queue: () -> List<PlayItem>, duration: Long): (Float) -> Unit =
    { f -> seekOrStart(now, item, queue, f, duration) }

// Slider content of the voice message row: the waveform, filled only while this item is loaded.
private fun voiceWaveContent(item: PlayItem, now: NowState?, ink: Color): @Composable (Float, Boolean) -> Unit =
    { shown, _ ->
        Waveform(
            item.wave,
            if (now != null) shown else 0f,
            ink,
            Modifier.height(26.dp).fillMaxWidth(),
        )
    }

// Seek callback of the music row: jumps to the fraction, or starts the item there.
private fun musicSeekHandler(now: NowState, item: PlayItem, queue: () -> List<PlayItem>, duration: Long): (Float) -> Unit =
    { f -> seekOrStart(now, item, queue, f, duration) }

// Slider content of the music row: a centered seek line.
private fun musicSeekLineContent(ink: Color): @Composable (Float, Boolean) -> Unit =
    { shown, _ ->
        Box(
            modifier = Modifier.fillMaxWidth().height(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The line is centred vertically in a 20 dp box, and the Boolean the slider passes in
            // is ignored.
            SeekLine(shown, ink, Modifier, true)
        }
    }

// Shows an item's finished transcript (unless folded), or the failure message and its
// optional action, inside the frame supplied by the caller.
@Composable
fun TranscriptUnder(
    transcriber: VoiceTranscriber,
    item: PlayItem,
    frame: @Composable (content: @Composable (ink: Color) -> Unit) -> Unit,
) {
    // Reads the same store flows as TranscriptButton, so the button and the text below it change
    // together.
    val states by transcriber.store.states.collectAsState()
    val folded by transcriber.store.folded.collectAsState()
    val state = states[item.id]
    // Draws nothing except in two cases: Done and not folded, which shows the text, and Failed,
    // which shows the error even when the id is folded. Working, a folded Done and no state all
    // return before frame is called.
    if (state !is VoiceTranscripts.State.Done || item.id in folded) {
        if (state !is VoiceTranscripts.State.Failed) return
    }
    // The caller's frame decides the container and gives the ink colour. Within it the when only
    // meets Done or Failed, because every other state has already returned.
    frame { ink ->
        when (state) {
            is VoiceTranscripts.State.Done -> AppText(
                text = state.text,
                color = if (state.text == "(в записи нет слов)") ink.copy(alpha = 0.72f) else ink,
                style = MaterialTheme.typography.bodyMedium,
            )
            is VoiceTranscripts.State.Failed -> Column {
                // The failure message is dimmed to 72 % of ink, and the optional action appears as
                // a pill button underneath.
                AppText(state.message, color = ink.copy(alpha = 0.72f), style = MaterialTheme.typography.labelMedium)
                // The click lambda is remembered per transcriber, item and action. It calls tap
                // with the action, while the header button calls tap without one. The 44 dp
                // minimum height keeps the touch target large while the pill itself stays smaller.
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

/** The top of an audio card: the track's title (from its tags), [detail] under it and the actions menu. */
@Composable
private fun AudioHeader(item: PlayItem, detail: String?, actions: List<MessageAction>) {
    // Titles learned from tags in the known map take priority even when the item is not playing.
    val known by NowPlaying.known.collectAsState()
    var menu by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Title fallback order: the known tags' title, then the item's title, then the file
            // name, cut to one line.
            AppText(known[item.id]?.title ?: item.title ?: item.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            detail?.let { AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, maxLines = 1) }
        }
        // The menu trigger is composed only when actions exist. The menu sits in the same Box as
        // the 32 dp trigger so it opens next to it.
        if (actions.isNotEmpty()) {
            Box {
                Box(
                    Modifier.size(32.dp).clip(CircleShape).clickable(onClickLabel = "Действия") { menu = true },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.MoreVert, "Действия: ${item.name}", Modifier.size(20.dp)) }
                MessageActionsMenu(menu, { menu = false }, { actions })
            }
        }
    }
}

/** The controls of an audio card: play or pause, the seek line and the time. */
@Composable
private fun AudioControls(item: PlayItem, queue: () -> List<PlayItem>) {
    // Card controls use the same current-item rule as the rows, in incoming colours taken from
    // onSurface.
    val now = rememberNow(item.id)
    val ink = MaterialTheme.colorScheme.onSurface
    // As in the voice row, a live duration of 0 or less falls back to the item's stored duration.
    val duration = now?.durationMs?.takeIf { it > 0 } ?: item.durationMs
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 40 dp variant of the round play button. Its click label switches between the pause and
        // listen strings depending on the live playing flag.
        BubbleRoundButton(false, ink, Modifier.clip(CircleShape).clickable(onClickLabel = if (now?.playing == true) "Пауза" else "Слушать") { NowPlaying.toggle(item.id, queue) }, 40.dp) { on ->
            PlayGlyph(now?.playing == true, now?.loading == true, on)
        }
        Spacer(Modifier.width(10.dp))
        // Takes the space left between the button and the clock. Progress is 0 while idle, and a
        // drag on an idle card starts playback at that point through seekOrStart.
        SeekArea(now?.progress ?: 0f, duration, { seekOrStart(now, item, queue, it, duration) }, Modifier.weight(1f).height(20.dp)) { f, br ->
            musicSeekLineContent(ink)(f, br)
        }
        // Shows the live position while this item is current, otherwise the total duration.
        AppText(playClock(now?.positionMs ?: duration), Modifier.padding(start = 8.dp), color = ink.copy(alpha = 0.72f), style = MaterialTheme.typography.labelSmall)
    }
}
