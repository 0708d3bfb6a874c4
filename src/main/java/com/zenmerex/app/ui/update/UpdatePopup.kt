/*
 * Shows one floating update card, driven by the UpdateNotices flows. It collects all items and the
 * put-off set, keeps the first item that unhidden returns, and draws its headline, a status or
 * notes summary, an optional progress bar and its buttons. The confirmation sheet belongs to the
 * remembered update press, so pressing the action can open that sheet instead of starting the
 * download at once.
 */
package com.zenmerex.app.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.update.UpdateNotices

/**
 * The update notice in the shell's corner: the first update not put off, with its state and
 * its button. "Later" hides it until a newer version comes. A busy node is asked about first
 * ([UpdatePress]).
 */
@Composable
fun UpdatePopup(modifier: Modifier = Modifier) {
    val items by UpdateNotices.items.collectAsState()
    val later by UpdateNotices.later.collectAsState()
    val press = rememberUpdatePress()
    // The press's sheet is composed before the early return below, so it stays on screen even when
    // no item is left to show.
    press.Sheet()
    // With no items, or with every item put off, nothing but the sheet is drawn.
    val item = UpdateNotices.unhidden(items, later).firstOrNull() ?: return
    Surface(
        modifier.widthIn(max = 320.dp),
        shape = RoundedCornerShape(16.dp),
        tonalElevation = 6.dp,
        shadowElevation = 6.dp,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Below the headline, the item's live status wins. When status is null, the headline
            // of the notes is shown instead, and when both are null there is no second line.
            Text(UpdateNotices.headlineOf(item), style = MaterialTheme.typography.titleSmall)
            (item.status ?: UpdateNotices.headline(item.notes))?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            item.progress?.let { UpdateProgressBar(it) }
            // Only an item with update set or hurry true goes through press.press. Any other item
            // calls its download lambda directly, which does nothing when that lambda is null.
            // When the label is null there is no action button at all.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The update goes through the press, which asks first when the node is busy.
                item.button?.let { label ->
                    TextButton(onClick = { if (item.update != null || item.hurry) press.press(item) else item.download?.invoke() }) { Text(label) }
                }
                // Later passes just this one item to putOff, and per the doc above it stays hidden
                // until a newer version arrives.
                TextButton(onClick = { UpdateNotices.putOff(listOf(item)) }) { Text("Позже") }
            }
        }
    }
}
