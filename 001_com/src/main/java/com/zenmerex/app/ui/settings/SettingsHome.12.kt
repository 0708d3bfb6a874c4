package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.BentoTile
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.quietStyle

// Assistants and computers tiles, placed side by side in a bento row.
@Composable
private fun RowScope.aiTilesRow(
    assistants: List<AssistantItem>,
    machines: List<MachineInfo>,
    machinesLoading: Boolean,
    onOpenAssistants: () -> Unit,
    onOpenMachines: () -> Unit,
) {
    // Both tiles carry equal weight, so they split the row width evenly.
    BentoTile(
        title = "Ассистенты",
        modifier = Modifier.weight(1f),
        icon = Icons.Outlined.AutoAwesome,
        hue = Hue.Pink,
        onClick = onOpenAssistants,
        content = { assistantsContent(assistants) },
    )
    BentoTile(
        title = "Компьютеры",
        modifier = Modifier.weight(1f),
        icon = Icons.Outlined.Computer,
        hue = Hue.Blue,
        onClick = onOpenMachines,
        content = { computersContent(machines, machinesLoading) },
    )
}

// «● 2 в сети» / «идёт загрузка» | machine figures
@Composable
private fun computersContent(machines: List<MachineInfo>, loading: Boolean) {
    val online = machines.count { it.active }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the status text take the leftover width, which keeps the figure pinned to
        // the end.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // The dot lights when at least one machine is active, even while loading is still
            // true.
            OnlineDot(on = online > 0)
            Spacer(Modifier.width(6.dp))
            AppText(
                when {
                    // Loading is checked before emptiness, so an empty list that is still loading
                    // shows "идёт загрузка" rather than "нет".
                    loading -> "идёт загрузка"
                    machines.isEmpty() -> "нет"
                    else -> "$online в сети"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = quietStyle(),
            )
        }
        // Shows the total count, offline machines included. With 3 machines of which 2 are active,
        // the text reads "2 в сети" beside 3.
        Figure(machines.size)
    }
}
