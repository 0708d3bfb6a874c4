/*
 * Renders a titled group with one clickable row per automation in the list, and each row passes
 * its automation to onOpen. Each row reads the current value of the client's sessions and account
 * settings to choose an avatar and a target label. It derives a status line from the template, the
 * linked chat, the enabled flag and the schedule. Nothing is stored, so every label is recomputed
 * from the list and client state.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.plans.SchedulePlans
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.GroupTitle
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.sessions.AgentAvatar

/** Automations without a known next run — paused, manual-only, unreadable or with a deleted
 *  chat — listed as a section of their own. */
@Composable
fun UntimedSchedules(
    list: List<HappierClient.Automation>,
    client: HappierClient,
    onOpen: (HappierClient.Automation) -> Unit,
) {
    GroupTitle("На паузе и вручную", modifier = Modifier.padding(top = 16.dp, bottom = 6.dp))
    Group {
        // Dividers go only between rows. The first row has none, and an empty list still draws an
        // empty group.
        list.forEachIndexed { index, a ->
            if (index > 0) RowDivider()
            // A chat is looked up only when the automation names one. Null means either there is
            // no linked chat or the chat is missing from the sessions map, and the next step tells
            // these apart.
            val session = a.existingSessionId?.let { client.sessions.value[it] }
            // The first matching case wins: an unreadable template outranks a deleted chat, which
            // outranks paused, which outranks manual-only. A disabled manual automation therefore
            // shows the paused label.
            val state = when {
                a.template == null -> "Не удалось прочитать расписание"
                a.existingSessionId != null && session == null ->
                    "Чат удалён"
                !a.enabled -> "На паузе"
                a.schedule == HappierClient.Schedule.Manual -> "Только вручную"
                else -> "Следующий запуск пока неизвестен"
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clickable(role = Role.Button) { onOpen(a) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    when {
                        // Assistant chats show their configured name and avatar. Other rows show
                        // the agent kind's avatar, or a generic work icon when the agent string
                        // maps to no kind.
                        session != null && Assistants.isAssistant(session) -> AssistantAvatar(
                            Assistants.nameOf(client.accountSettings.value, session),
                            Assistants.avatarOf(client.accountSettings.value, session), 28.dp)
                        AgentKind.of(a.agent) != null -> AgentAvatar(AgentKind.of(a.agent), 28.dp)
                        else -> Icon(
                            Icons.Outlined.WorkOutline, null,
                            Modifier.size(28.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                Column(
                    Modifier
                        .weight(1f)
                        .padding(top = 10.dp, end = 16.dp, bottom = 10.dp),
                ) {
                    AppText(a.name, style = MaterialTheme.typography.bodyLarge,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // distinct() drops the status when it equals the target text, so identical
                    // strings appear once with no separator.
                    AppText(
                        listOf(SchedulePlans.target(a, client.sessions.value), state).distinct().joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
