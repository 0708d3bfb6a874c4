package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.sessions.AgentTile
import com.zenmerex.app.ui.theme.ExtraColors

// Install-plan view for one machine: the header row, the rows for each chosen
// shell, and the notes about the settings backup and the runtime's availability.
@Composable
private fun planContent(
    plan: MachineConnectors.InstallPlan,
    m: MachineInfo,
    c: ExtraColors,
    selected: Map<String, Set<String>>,
) {
    Column(
        Modifier.padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative. The host name beside it carries the meaning, so
            // accessibility services skip it.
            Icon(Icons.Outlined.Computer, contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
            AppText(m.host,
                weight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(start = 10.dp))
        }
        // A machine with no entry in selected gets an empty set. Then no shell rows appear, but
        // the header and backup note still do.
        val sel = selected[m.id].orEmpty()
        // Rows follow the order of plan.shells, not the selection. Selected ids that are missing
        // from the plan are skipped.
        plan.shells.filter { it.id in sel }.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 12.dp)) {
                AgentTile(AgentKind.of(s.id), size = 36.dp)
                Column(Modifier.padding(start = 12.dp)) {
                    AppText(s.title, style = MaterialTheme.typography.titleMedium)
                    AppText(s.file, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        family = FontFamily.Monospace)
                }
            }
        }
        // The backup note is shown on every plan, whatever shells are selected.
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(top = 12.dp)) {
            Icon(Icons.Outlined.Backup, contentDescription = null,
                tint = c.success, modifier = Modifier.size(20.dp))
            AppText("Сначала — копия настроек", color = c.success,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(start = 8.dp))
        }
        // Compared with == false so that only a definite false shows the warning. A null value
        // would show nothing.
        if (plan.runtimeFound == false) {
            AppText(
                "На ${m.host} нет ${plan.runtime} — сервер запишется, но не " +
                    "запустится, пока его не поставить",
                color = c.warning,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
