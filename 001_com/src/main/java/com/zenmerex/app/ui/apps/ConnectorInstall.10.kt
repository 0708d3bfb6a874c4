package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.sessions.AgentTile
import com.zenmerex.app.ui.theme.ExtraColors

// Draws the install result rows for a machine: each shell's status line,
// its agent tile and title, and a log button when the install failed.
@Composable
private fun ResultContent(
    done: Part.Ok<MachineConnectors.InstallOutcome>,
    plan: MachineConnectors.InstallPlan,
    onLog: (String, String) -> Unit,
    machine: MachineInfo,
    colors: ExtraColors,
) {
    // Результат — список записанных оболочек, каждая со своей агент-плиткой.
    Column(Modifier.padding(vertical = 4.dp)) {
        done.value.results.forEach { r ->
            val agent = plan.shells.firstOrNull { it.id == r.shell }
            // One status covers the whole outcome, so every written shell row shows the same run
            // state.
            val s = done.value.status
            // Branch order matters: a failed write wins over every status, and an already-present
            // shell shows that before the status is checked. "Нужен вход" is not counted as bad,
            // so it gets the check icon.
            val (line, bad) = when {
                // Only the text before the first " — " is shown; an error without that separator
                // is shown whole, and a null error gets the fallback.
                !r.ok -> (r.error?.substringBefore(" — ") ?: "Не записался") to true
                r.already -> "Уже стоял" to false
                // Записано; дальше — работает ли.
                s == null -> "Записан" to false
                s.state == MachineConnectors.Status.State.Works -> {
                    // Число инструментов, если оно известно.
                    val n = s.tools
                    "Работает" + (if (n != null) " · ${tools(n)}" else "") to false
                }
                s.state == MachineConnectors.Status.State.Login ->
                    "Нужен вход" to false
                else -> "Не запустился" + (s.why?.let { ": $it" } ?: "") to true
            }
            // Верх — оболочка, низ — исход.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AgentTile(AgentKind.of(r.shell), 40.dp)
                Column(Modifier.weight(1f).padding(start = 14.dp, end = 8.dp)) {
                    // A shell id missing from the plan is shown as its raw id.
                    AppText(agent?.title ?: r.shell, style = MaterialTheme.typography.titleMedium)
                    AppText(
                        line,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (bad) colors.danger else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (bad) {
                    PillButton(
                        label = "Журнал",
                        onClick = { onLog(machine.host, done.value.log.joinToString("\n")) },
                        kind = ButtonKind.Secondary,
                        size = ButtonSize.Small,
                    )
                } else {
                    // The content description repeats the status line so screen readers hear the
                    // outcome.
                    Icon(
                        Icons.Outlined.CheckCircle,
                        contentDescription = line,
                        tint = colors.success,
                        modifier = Modifier.size(28.dp),
                    )
                }
            }
        }
    }
}
