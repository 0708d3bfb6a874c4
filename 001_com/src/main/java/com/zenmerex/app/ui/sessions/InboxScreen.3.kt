package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.AppText
import kotlinx.serialization.json.JsonObject

/** Source avatar for a session row: a person avatar for People chats, the assistant's
 *  own name and avatar for a concrete assistant, the agent avatar otherwise.
 *  [personName] overrides the label the person avatar shows; it falls back to the
 *  session title. */
@Composable
private fun SourceAvatar(s: SessionInfo?, settings: JsonObject?, size: Dp, personName: String? = null) {
    // The People check runs first, so a session that also counts as an assistant still gets the
    // person avatar. A null session falls through to AgentAvatar with a null agent.
    when {
        s != null && People.isChat(s) -> AssistantAvatar(name = personName ?: s.title, size = size)
        s != null && Assistants.isAssistant(s) -> AssistantAvatar(
            name = Assistants.nameOf(settings, s),
            avatar = Assistants.avatarOf(settings, s),
            size = size,
        )
        else -> AgentAvatar(s?.agent, size)
    }
}

/**
 * The avatar + label + caption used for a session row: the source avatar, the
 * [Assistants.chatTitle] label and a caption of the path's last segment and [subtitle].
 */
@Composable
private fun SessionLine(s: SessionInfo, subtitle: String, settings: JsonObject? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SourceAvatar(s, settings, 28.dp)
        Spacer(Modifier.width(10.dp))
        // The weight makes the column take only the width left after the avatar, so long text is
        // cut off with an ellipsis.
        Column(Modifier.weight(1f)) {
            AppText(Assistants.chatTitle(settings, s), style = MaterialTheme.typography.bodyMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A path like "/a/notes" with subtitle "2 new" gives "notes · 2 new". A trailing slash
            // leaves a blank last segment, which is dropped. If both parts are blank, the caption
            // is empty.
            val caption = listOfNotNull(
                s.path?.substringAfterLast('/')?.takeIf { it.isNotBlank() },
                subtitle.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            AppText(caption, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
