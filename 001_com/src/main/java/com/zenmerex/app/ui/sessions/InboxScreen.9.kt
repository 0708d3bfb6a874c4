package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.PermissionRequest
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.FilledTonalButton
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Card listing a session's pending permission requests and held peer messages,
 * each with its own action buttons.
 */
@Composable
private fun DecisionCard(
    s: SessionInfo,
    source: String,
    held: List<PeerHolds.Hold>,
    settings: JsonObject?,
    busy: String?,
    onOpen: () -> Unit,
    onAllow: (PermissionRequest) -> Unit,
    onDeny: (PermissionRequest) -> Unit,
    senderName: (PeerHolds.Hold) -> String,
    onHeld: (PeerHolds.Hold, Boolean) -> Unit,
) {
    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The time shown is the newest of all request and hold timestamps; with neither, 0L is
        // passed on. Blank parts are dropped so no stray " · " remains.
        val subtitle = listOf(
            source,
            relativeTime(
                (
                    s.permissionRequests.map { it.createdAt } +
                        held.map { it.heldAt }
                    ).maxOrNull() ?: 0L,
            ),
        ).filter(String::isNotBlank).joinToString(" · ")
        SessionLine(s, subtitle, settings)

        s.permissionRequests.forEach { r ->
            val (title, detail) = ChatNormalizer.describeTool(r.tool, r.arguments)
            Column(Modifier.fillMaxWidth()) {
                AppText(
                    when (r.tool) {
                        "AskUserQuestion" -> "Агент задаёт вопрос"
                        "exit_plan_mode", "ExitPlanMode" -> "План готов — нужно решение"
                        else -> title
                    },
                    style = MaterialTheme.typography.titleSmall,
                )
                // AskUserQuestion is checked before isQuestion(), so it never reaches the plan
                // branch. When the result is null, the detail line is skipped entirely. Example:
                // "## Step one" shows as "Step one".
                val shown: String? = when {
                    // у вопроса показываем сам вопрос, а не «Имя запроса»
                    r.tool == "AskUserQuestion" -> r.arguments.get("questions")?.let { q ->
                        (q as? JsonArray)?.firstOrNull()?.get("question").str
                    }
                    // у плана — первую непустую строку без markdown-заголовка
                    r.isQuestion() -> r.arguments.get("plan").str?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trimStart('#', ' ')
                    else -> detail
                }
                shown?.let {
                    AppText(
                        it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.size(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // busy holds the id or key of the one item being processed. While it matches,
                    // a spinner replaces the buttons, so the same item cannot be sent twice.
                    if (busy == r.id) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else if (r.isQuestion()) {
                        Button(onOpen) { AppText("Открыть") }
                    } else {
                        Button({ onAllow(r) }) { AppText("Разрешить") }
                        FilledTonalButton({ onDeny(r) }) { AppText("Отклонить") }
                    }
                }
            }
        }
        held.forEach { h ->
            Column(Modifier.fillMaxWidth()) {
                AppText(
                    "Сообщение из чата «${senderName(h)}»",
                    style = MaterialTheme.typography.titleSmall,
                )
                // The cause text is used when the hold has no text or firstLine finds nothing, so
                // this line is never empty of a fallback.
                val line = h.text?.let { PeerHolds.firstLine(it) ?: PeerHolds.causeText(h.cause) }
                    ?: PeerHolds.causeText(h.cause)
                AppText(
                    line,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.size(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Holds are matched by key, not id, against the same busy value used for
                    // requests.
                    if (busy == h.key) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        // true allows the held message and false rejects it, both through the same
                        // callback.
                        Button({ onHeld(h, true) }) { AppText("Разрешить") }
                        FilledTonalButton({ onHeld(h, false) }) { AppText("Отклонить") }
                    }
                }
            }
        }
    }
}
