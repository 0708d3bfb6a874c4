package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.ChatStatus
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.StatusMark
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.text.SimpleDateFormat
import java.util.Date

@Composable
internal fun FeedRow(
    item: InboxFeed.Item,
    s: SessionInfo?,
    settings: JsonObject,
    myId: String,
    names: Map<String, String>,
    onClick: () -> Unit,
) {
    // Scheduled entries keep their own title even for assistant sessions
    val title = if (s != null && Assistants.isAssistant(s) && item.from != "Расписание") {
        Assistants.nameOf(settings, s)
    } else if (s != null && People.isChat(s)) {
        People.chatNameNow(s, myId, names, item.title)
    } else {
        item.title
    }
    // When the sender equals the raw title, the resolved title is used instead, so the check below
    // drops it and no duplicate name is shown.
    val from = if (item.from == item.title) title else item.from
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank session id has no session to draw an avatar from, so a generic info icon takes
        // its place.
        if (item.sessionId.isBlank()) {
            Icon(
                Icons.Outlined.Info,
                null,
                Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            SourceAvatar(s, settings, 28.dp, title)
        }
        Spacer(Modifier.width(10.dp))
        // The weight lets the text take the remaining width, so the trailing status mark is not
        // pushed off the row.
        Column(Modifier.weight(1f)) {
            AppText(
                title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The outcome gets the resolve time as HH:mm in the device's default zone, e.g. "done
            // 14:05". There is no time part without resolvedAt, and the whole part is null without
            // an outcome.
            val done = item.outcome?.let { o ->
                o + (item.resolvedAt?.let { " " + SimpleDateFormat("HH:mm").format(Date(it)) } ?: "")
            }
            AppText(
                listOfNotNull(done, item.text).joinToString(" · "),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
            AppText(
                listOfNotNull(
                    from?.takeIf { it != title },
                    item.machine,
                    relativeTime(item.at),
                    if (item.silent) "без звука" else null,
                ).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Only issue rows get a trailing mark. A usage-limit issue shows as paused with its reset
        // time; anything else, including a missing session, shows as failed.
        if (item.kind == InboxFeed.Kind.Issue) {
            StatusMark(
                if (s?.usageLimitIssue != null) {
                    StatusView(
                        ChatStatus.Paused,
                        resetAtMs = (s.usageLimitIssue as JsonElement?).get("usageLimit").get("resetAtMs").long,
                    )
                } else {
                    StatusView(ChatStatus.Failed)
                }
            )
        }
    }
}
