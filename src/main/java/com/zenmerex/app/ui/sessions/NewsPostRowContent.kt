/*
 * Shows one inbox news item as a column: a header row with an icon, the title and a relative
 * timestamp, then the body text. A clickable label follows only when the item has a target, and
 * tapping it passes the same item back to onOpen.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.ui.AppText

@Composable
internal fun NewsPostRowContent(post: InboxFeed.Item, onOpen: (InboxFeed.Item) -> Unit) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it.
            Icon(Icons.Outlined.Campaign, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            // Weight 1f gives the title whatever width is left after the icon, spacer and
            // timestamp, so the timestamp stays at the end of the row. Titles longer than two
            // lines end in an ellipsis.
            AppText(
                post.title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            AppText(
                relativeTime(post.at),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        AppText(post.text, style = MaterialTheme.typography.bodyMedium)
        // Items without a target get no label, so onOpen is only called for items that have one.
        if (post.target != null) {
            val labelLarge = MaterialTheme.typography.labelLarge
            val primary = MaterialTheme.colorScheme.primary
            // The click lambda is remembered per onOpen and post, so the same instance is reused
            // across recompositions until either of them changes.
            val onClick = remember(onOpen, post) { { onOpen(post) } }
            // Padding is applied after clickable, so the 4dp of vertical padding is part of the
            // touch area.
            AppText(
                "\u041f\u043e\u0434\u0440\u043e\u0431\u043d\u0435\u0435",
                style = labelLarge,
                color = primary,
                modifier = Modifier
                    .clickable(onClick = onClick)
                    .padding(vertical = 4.dp)
            )
        }
    }
}
