/*
 * Renders a single chat entry with its own overflow menu. The menu's open flag lives in state
 * remembered by the row. Every menu item closes the menu before calling its callback, so the
 * parent only hears which action was chosen. The second line joins up to three optional parts with
 * " · " and drops any part that is absent or empty. Selection tint and the pin mark come from
 * flags passed in, and the row keeps no chat state of its own.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.DropdownMenuItem
import com.zenmerex.app.ui.IconButton

/**
 * One chat in a list: its agent, title, folder and last activity, a pin mark, and a menu to pin
 * or unpin it, start a new chat in its folder ([onNewChat], when it has one), archive or delete it.
 * [withHost] adds the computer's name to the second line.
 */
@Composable
internal fun SessionRow(
    s: SessionInfo,
    selected: Boolean,
    pinned: Boolean,
    withHost: Boolean,
    onOpen: () -> Unit,
    onPin: () -> Unit,
    onDelete: () -> Unit,
    onNewChat: (() -> Unit)?,
    onHide: () -> Unit,
) {
    // Menu visibility is held separately by each row and starts closed whenever the row enters the
    // composition.
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth()
            .then(if (selected) Modifier.background(MaterialTheme.colorScheme.secondaryContainer) else Modifier)
            .clickable(onClick = onOpen)
            .padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AgentAvatar(s.agent, 28.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // A blank title falls back to the fixed label, so the first line is never empty.
            AppText(s.title.ifBlank { "Чат" }, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            AppText(
                listOfNotNull(
                    s.host.takeIf { withHost },
                    s.path?.trimEnd('/')?.substringAfterLast('/')?.takeIf { it.isNotBlank() },
                    relativeTime(s.lastActivityAt).takeIf { it.isNotEmpty() },
                ).joinToString(" · "),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
            )
        }
        if (pinned) Icon(Icons.Outlined.PushPin, "Закреплён", Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Box {
            IconButton({ menu = true }) { Icon(Icons.Outlined.MoreVert, "Ещё") }
            DropdownMenu(menu, { menu = false }) {
                // The menu is closed first and the action runs after, so the menu never stays open
                // over whatever the action shows next.
                DropdownMenuItem(text = { AppText(if (pinned) "Открепить" else "Закрепить") }, onClick = { menu = false; onPin() })
                // The new-chat item exists only when the caller passes onNewChat, so the caller
                // decides for each row whether it is offered.
                onNewChat?.let { new ->
                    DropdownMenuItem(text = { AppText("Новый чат в этой папке") }, onClick = { menu = false; new() })
                }
                DropdownMenuItem(text = { AppText("В архив") }, onClick = { menu = false; onHide() })
                DropdownMenuItem(text = { AppText("Удалить", color = MaterialTheme.colorScheme.error) }, onClick = { menu = false; onDelete() })
            }
        }
    }
}
