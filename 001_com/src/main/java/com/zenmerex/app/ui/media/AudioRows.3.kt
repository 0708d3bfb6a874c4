package com.zenmerex.app.ui.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.ui.chat.MessageAction
import com.zenmerex.app.ui.chat.MessageActionsMenu
import com.zenmerex.app.ui.chat.attachmentClicks
import com.zenmerex.app.ui.AppText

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
    // Live state wins over the cached `known` map. So an inactive item still shows tags fetched
    // earlier, and an unseen one falls back to its own name and duration.
    val tags = now?.tags ?: known[item.id]
    val playing = now?.playing == true
    // Длительность: из живого состояния, если она больше нуля, иначе из тегов, иначе из элемента.
    val duration = now?.durationMs?.takeIf { it > 0L }
        ?: tags?.durationMs
        ?: item.durationMs
    val hasCopy = rememberHasCopy(item, now)
    var menu by remember { mutableStateOf(false) }
    // При enabled = false клика по обложке/кнопке нет.
    val onClick = if (!enabled) null else remember(item, queue) {
        { NowPlaying.toggle(item.id, queue) }
    }
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        val cover = rememberCover(tags)
        val artist = tags?.artist ?: ARTIST_UNKNOWN
        // One stable provider serves both the cover's secondary click and the overflow menu, so
        // both show the same actions.
        val actionsProvider = remember(actions) { { actions } }
        val clickLabel = if (playing) "Пауза" else "Слушать"
        // The badge appears only for an item that is not the active one and has no local copy.
        // While an item is active, the seek bar takes its place as progress feedback.
        val dlBadge = !hasCopy && now == null
        // This wrapper exists so the badge can align to the bottom-end corner of either the cover
        // or the round button.
        Box(contentAlignment = Alignment.TopStart) {
        if (cover != null) {
            Box(
                modifier = attachmentClicks(Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)), onClick, clickLabel, actionsProvider),
                contentAlignment = Alignment.Center,
            ) {
                Image(cover, null, modifier = Modifier.size(48.dp), contentScale = ContentScale.Crop)
                // A 32% black scrim keeps the white glyph readable on light covers.
                Box(modifier = Modifier.size(48.dp).background(Color.Black.copy(alpha = 0.32f)), contentAlignment = Alignment.Center) {
                    PlayGlyph(playing, now?.loading == true, Color.White)
                }
            }
        } else {
            BubbleRoundButton(mine, ink,
                attachmentClicks(Modifier.clip(CircleShape), onClick, clickLabel, actionsProvider), 48.dp,
            ) { on -> PlayGlyph(playing, now?.loading == true, on, 30.dp) }
        }
        // Значок скачивания: поверх обложки и круглой кнопки, в углу.
        if (dlBadge) DownloadBadge(mine, ink, Modifier.align(Alignment.BottomEnd))
        }
        Spacer(Modifier.width(10.dp))

        // The weighted column takes the remaining width, so a long title ellipsizes instead of
        // pushing the menu out of the row.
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
                if (actions.isNotEmpty()) {
                    Box(contentAlignment = Alignment.TopStart) {
                        Box(
                            modifier = Modifier.size(24.dp).clip(CircleShape).clickable(onClickLabel = "Действия") { menu = true },
                            contentAlignment = Alignment.Center,
                        ) { Icon(Icons.Rounded.MoreVert, "Действия: ${item.name}", tint = ink.copy(alpha = 0.72f), modifier = Modifier.size(20.dp)) }
                        MessageActionsMenu(menu, { menu = false }, actionsProvider)
                    }
                }
            }
            if (now != null) {
                // The seek callback is re-remembered when `now`, item, queue or duration change,
                // so a seek always maps the fraction against the current duration.
                SeekArea(now.progress, duration, remember(now, item, queue, duration) { { f: Float -> seekTo(now, item, queue, duration, f) } },
                    modifier = Modifier.fillMaxWidth().height(20.dp),
                ) { f, br -> seekBarContent(ink, f, br) }
            } else {
                AppText(artist, color = ink.copy(alpha = 0.72f), style = MaterialTheme.typography.labelMedium,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                val position = now?.positionMs ?: 0L
                // Position is 0 for an inactive item, so a known duration reads as zero over the
                // total. Without a duration, `detail` is shown if given, otherwise the bare
                // position.
                val clock = if (duration > 0L) "${playClock(position)} / ${playClock(duration)}"
                    else detail ?: playClock(position)
                AppText(clock, color = ink.copy(alpha = 0.72f), style = MaterialTheme.typography.labelSmall, maxLines = 1)
                // The spacer pushes `meta` to the trailing edge.
                Spacer(Modifier.weight(1f))
                meta?.invoke()
            }
        }
    }
}
