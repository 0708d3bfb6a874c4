/*
 * Renders one row of a lazy assistant list, returned as an item lambda that looks up the assistant
 * by index. Tapping the main area passes the assistant to the shared FloatingAssistantState, and a
 * trailing button asks the same state to put its avatar on screen. Avatars already shown come from
 * the caller's key set, and the button is disabled for them.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.PresenceAttention
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton

/**
 * The returned lambda indexes items directly, so the list's item count must not exceed items.size.
 */
internal fun FloatingAssistantItem(
    items: List<Assistants.Assistant>,
    state: FloatingAssistantState,
    onScreenKeys: Set<String>,
    attention: Map<String, PresenceAttention>
): (@Composable LazyItemScope.(Int) -> Unit) = { i ->
    val a = items[i]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
        // weight(1f) gives this clickable part all width left after the trailing button, so avatar
        // and text act as one button.
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable(
                    role = Role.Button,
                    onClickLabel = "Открыть разговор с ${a.name}",
                    onClick = { state.choose(a) }
                )
                .padding(8.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            AssistantAvatar(name = a.name, avatarPng = a.avatar, size = 44.dp)
            Column(modifier = Modifier.padding(start = 8.dp)) {
                AppText(
                    text = a.name,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Attention is looked up by session id, not by the avatar key used for on-screen
                // state; with no entry a fixed prompt is shown.
                AppText(
                    text = attention[a.session.id]?.label ?: "Открыть разговор",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        val onScreen = Assistants.avatarKey(a.session) in onScreenKeys
        // setOnScreen is called only when avatarKey yields a non-null key.
        TextButton(
            onClick = { Assistants.avatarKey(a.session)?.let { state.setOnScreen(it, true) } },
            modifier = Modifier.heightIn(min = 44.dp),
            enabled = !onScreen,
            content = { AppText(text = if (onScreen) "На экране" else "На экран") }
        )
    }
}
