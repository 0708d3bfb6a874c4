package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.ui.AppText

@Composable
private fun PlanBody(plan: MachineConnectors.InstallPlan) {
    Column(Modifier.padding(16.dp)) {
        AppText(plan.launch, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyLarge)
        // Где живёт исполняемое и закреплена ли версия.
        val (icon, note) = when {
            // Remote is checked first, so a non-local plan never gets the pinned or unpinned note,
            // even when pinned is set.
            !plan.local -> Icons.Outlined.Public to "Сервер в интернете — по этому адресу"
            plan.pinned != null -> Icons.Outlined.Lock to "Версия закреплена — обновление только с вашего согласия"
            else -> Icons.Outlined.LockOpen to "Версия не закреплена — каждый запуск берёт последнюю"
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // No content description, because the note text beside the icon already says the same
            // thing.
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
            AppText(note, modifier = Modifier.padding(start = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun PlanLabel(d: String) {
    AppText(d)
}

private fun onInstallValueChanged(values: MutableMap<String, String>, input: MachineConnectors.InstallInput, value: String) {
    // Keyed by input name, so a new value replaces the old one, and inputs that share a name share
    // one entry.
    values[input.name] = value
}
