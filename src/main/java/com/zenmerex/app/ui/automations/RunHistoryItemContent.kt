/*
 * Draws one run-history row for an automation in a lazy list. Each call looks up the run at the
 * given index, asks the client which session that run belongs to, and turns the run's state string
 * into a label, icon and tint. It then passes these, with the click handler, to
 * RunHistoryRowAction inside a GroupRow.
 */
package com.zenmerex.app.ui.automations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.GroupRow
import com.zenmerex.app.ui.theme.ExtraColors

internal class RunHistoryItemContent(
    private val items: kotlin.collections.List<HappierClient.AutomationRun>,
    private val client: HappierClient,
    private val automation: HappierClient.Automation,
    private val extra: ExtraColors,
    private val list: List<HappierClient.AutomationRun>,
    private val sessions: State<*>,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items, or get throws.
        val run = items.get(index)
        // Reading the state subscribes this row to session updates.
        sessions.value
        // The client derives the session id from both the run and its automation, and the row
        // receives it together with onOpen.
        val sid = client.automationRunSession(run, automation)
        data class Vis(val label: String, val icon: ImageVector, val tint: Color)
        // claimed and running both show as in progress, and any state not listed here shows as
        // queued.
        val vis = when (run.state) {
            "succeeded" -> Vis("Выполнено", Icons.Outlined.CheckCircle, extra.success)
            "failed" -> Vis("Ошибка", Icons.Outlined.ErrorOutline, extra.danger)
            "claimed", "running" -> Vis("Выполняется", Icons.Outlined.HourglassTop, MaterialTheme.colorScheme.primary)
            "expired" -> Vis("Истекло", Icons.Outlined.ErrorOutline, MaterialTheme.colorScheme.onSurfaceVariant)
            "cancelled" -> Vis("Отменено", Icons.Outlined.ErrorOutline, MaterialTheme.colorScheme.onSurfaceVariant)
            else -> Vis("В очереди", Icons.Outlined.HourglassTop, MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The row's position comes from index, but the group size comes from list rather than
        // items.
        GroupRow(
            index = index,
            count = list.size,
            verticalPadding = 0.dp
        ) {
            RunHistoryRowAction(vis.icon, vis.tint, sid, onOpen, vis.label, run, extra)
        }
    }
}
