package com.zenmerex.app.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.ui.AppText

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
    val now = rememberNow(item.id)
    // A null state counts as not playing, so the button shows the play glyph and label.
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
        // The box lets the badge overlay the button's bottom-end corner.
        Box(contentAlignment = Alignment.TopStart) {
            val ink = MaterialTheme.colorScheme.onSurface
            // Keyed on item and queue so the click lambda survives recomposition; a caller passing
            // a fresh queue lambda each time rebuilds it. The queue is only computed when pressed.
            val tap = remember(item, queue) { { NowPlaying.toggle(item.id, queue) } }
            BubbleRoundButton(
                picking = false,
                ink = ink,
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(onClickLabel = actionLabel, onClick = tap),
            ) { ent -> PlayGlyph(playing = playing, busy = now?.loading == true, ink = ent) }
            // The download badge only when there is no copy and the row is inactive.
            if (!hasLocal && now == null) DownloadBadge(mine = false, ink = MaterialTheme.colorScheme.onSurface, modifier = Modifier.align(Alignment.BottomEnd))
        }
        Spacer(Modifier.width(14.dp))
        // Weight gives the text all width left after the button and trailing slot, so long titles
        // ellipsize instead of pushing trailing off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            AppText(
                title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // Position and duration replace the subtitle only while this item has state and a
            // positive duration; zero or unknown duration falls back to the subtitle.
            AppText(
                if (now != null && now.durationMs > 0) "${playClock(now.positionMs)} / ${playClock(now.durationMs)}" else subtitle,
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
        trailing()
    }
}
