/*
 * ReactionMenu wraps a message menu's content with ReactionPicks, placed above or below it with a
 * divider in between. ReactionPicks draws the quick-reaction row and, when there is data, the
 * readers and reactors lines. Every tap there first closes the menu through onDismiss and then
 * acts. The parts of ReactionPick used here are chosen, quick, readers and reactors.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.AppText

/**
 * A message menu with the quick reactions on top (below the items with [emojiBelow]), the lines of
 * who read and who reacted, and the menu's own [content]. A pick closes the menu.
 */
@Composable
fun ReactionMenu(
    reactions: ReactionPick?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    emojiBelow: Boolean = false,
    header: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier) {
        // The header always comes first, before any picks.
        header?.invoke()
        // With no reactions, there are neither picks nor a divider, only the header and the
        // content.
        if (reactions != null && !emojiBelow) {
            ReactionPicks(reactions, onDismiss)
            HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))
        }
        content()
        // With emojiBelow, the picks move under the content, and the divider moves above them.
        if (reactions != null && emojiBelow) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))
            ReactionPicks(reactions, onDismiss)
        }
    }
}

/** The quick reactions, the chosen one marked, and the lines of readers and reactors. */
@Composable
private fun ReactionPicks(reactions: ReactionPick, onDismiss: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The emoji keep the order of Reactions.QUICK and are spread across the row by
        // SpaceBetween.
        Reactions.QUICK.forEach { e ->
            val chosen = e == reactions.chosen
            // The chosen emoji gets a filled circle, while the others have a fully transparent
            // background. A tap reports the emoji and closes the menu. The accessible name comes
            // from QUICK_NAMES, falling back to the emoji itself.
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(if (chosen) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface.copy(alpha = 0f))
                    .clickable { reactions.quick(e); onDismiss() }
                    .semantics { contentDescription = Reactions.QUICK_NAMES[e] ?: e },
                contentAlignment = Alignment.Center,
            ) { AppText(e, fontSize = 22.sp) }
        }
    }
    // The readers line appears only when the count is above zero. A tap closes the menu before
    // opening the list.
    reactions.readers?.takeIf { it.count > 0 }?.let { r ->
        MenuLine("Прочитали: ${r.count}") { onDismiss(); r.onOpen() }
    }
    reactions.reactors?.takeIf { it.list.isNotEmpty() }?.let { r ->
        val n = r.list.size
        // ruPlural picks one of the three word forms for n. The line appears only when the list of
        // reactors is not empty.
        MenuLine("$n ${ruPlural(n, "реакция", "реакции", "реакций")}") { onDismiss(); r.onOpen() }
    }
}

/**
 * A tappable line of small muted text. The clip comes before clickable, so the ripple follows the
 * rounded shape. The padding comes after it, so the whole padded area responds to a tap.
 */
@Composable
private fun MenuLine(text: String, onClick: () -> Unit) {
    AppText(
        text,
        Modifier.fillMaxWidth().clip(MaterialTheme.shapes.small).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}
