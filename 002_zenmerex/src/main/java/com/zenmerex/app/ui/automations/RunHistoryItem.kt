/*
 * Draws one row of an automation's run history. The run at the given index is mapped to a status
 * label, icon and tint, and placed in a `GroupRow` sized by `list`. The client is asked which
 * session the run belongs to. The row opens that session on tap only when there is one. Reading
 * `sessions` subscribes the row, so it re-resolves the session whenever that state changes.
 */
package com.zenmerex.app.ui.automations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.GroupRow
import com.zenmerex.app.ui.theme.ExtraColors

/**
 * `items` supplies the run for each index, while `list` only supplies the group size passed to
 * `GroupRow`, so the two lists can differ in length.
 */
internal class RunHistoryItem(
    private val items: List<HappierClient.AutomationRun>,
    private val client: HappierClient,
    private val automation: HappierClient.Automation,
    private val extra: ExtraColors,
    private val list: List<*>,
    private val sessions: State<*>,
    private val onOpen: (Any?) -> Unit
) {
    @Composable
operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within `items`, otherwise this throws.
        val run = items[index]
        // Read so the row recomposes when the session list changes.
        sessions.value
        // A null result leaves the row inert; a non-null value is what `onOpen` receives.
        val sid = client.automationRunSession(run, automation)
        // Unknown states fall to the last branch; for example, "claimed" gets the same label,
        // hourglass and primary tint as "running".
        val (text, icon, tint) = when (run.state) {
            "succeeded" -> Triple("Выполнено", Icons.Outlined.CheckCircle, extra.success)
            "failed" -> Triple("Ошибка", Icons.Outlined.ErrorOutline, extra.danger)
            "running", "claimed" -> Triple("Выполняется", Icons.Outlined.HourglassTop, MaterialTheme.colorScheme.primary)
            "cancelled" -> Triple("Отменено", Icons.Outlined.ErrorOutline, MaterialTheme.colorScheme.onSurfaceVariant)
            "expired" -> Triple("Истекло", Icons.Outlined.ErrorOutline, MaterialTheme.colorScheme.onSurfaceVariant)
            else -> Triple("В очереди", Icons.Outlined.HourglassTop, MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The row's position in its group comes from `index` against `list.size`, not against
        // `items`.
        GroupRow(index, list.size, padding = 0.dp) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (sid != null) Modifier.clickable { onOpen(sid) } else Modifier),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(icon, contentDescription = null, tint = tint)
                Column(Modifier.padding(start = 12.dp).weight(1f)) {
                    Text(text, color = tint)
                    // When `stageLine` returns null only the formatted time is shown; otherwise
                    // the line reads time, " · ", stage.
                    Text(fmtInstant(run.scheduledFor) +
                            (stageLine(run)?.let { " · $it" } ?: ""))
                }
            }
        }
    }
}
