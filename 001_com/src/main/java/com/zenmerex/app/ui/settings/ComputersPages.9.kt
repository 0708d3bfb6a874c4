package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.RowActionButton

// Recently used machines; the one matching currentId is marked as current.
@Composable
private fun ColumnScope.ComputersPageRecentList(recent: List<MachineInfo>, currentId: String,
                                             channel: String, onComputer: (String) -> Unit) {
    // The match is by id. If no id matches currentId, no row is marked.
    recent.forEach { m ->
        ComputerRow(m, current = m.id == currentId, channel) { onComputer(m.id) }
    }
}

// Offline machines still shown, each with a button that adds it to the hidden set.
@Composable
private fun ColumnScope.ComputersPageShownList(shownSilent: List<MachineInfo>, onComputer: (String) -> Unit, prefs: AppPrefs) {
    // Adding to a set makes a repeat tap on the same row a no-op. The row is always drawn with
    // offline status, and tapping it still opens the machine.
    shownSilent.forEach { m ->
        ItemRow(m.host, m.summary(), machineIcon(m), accent = Hue.Grey,
            statusColor = onlineColor(false), showStatus = true,
            trailing = { RowActionButton("Скрыть") { prefs.hiddenMachines = prefs.hiddenMachines + m.id } },
            onClick = { onComputer(m.id) })
    }
}

// Clears the hidden set so every machine is listed again.
@Composable
private fun ColumnScope.ComputersPageHiddenToggle(hiddenHere: Int, prefs: AppPrefs) {
    // This empties the whole hidden set, including ids not counted in hiddenHere.
    ActionRow(
        title = "Показать скрытые ($hiddenHere)",
        icon = Icons.Outlined.Visibility
    ) { prefs.hiddenMachines = emptySet() }
}

@Composable
private fun ColumnScope.ComputersPageConnectRow(onConnect: () -> Unit) {
    ActionRow(title = "Подключить компьютер", icon = Icons.Outlined.QrCodeScanner, onClick = onConnect)
}

// Update badge (when a newer version is available) followed by a chevron.
@Composable
private fun ComputerRowTrailing(newer: Boolean) {
    // Modifier order matters: the first padding spaces the pill from the content before it, while
    // the padding after background pads the text inside it. RoundedCornerShape(50) means 50
    // percent, which gives fully round ends.
    if (newer) AppText(
        "обновить",
        Modifier
            .padding(start = 8.dp)
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
        maxLines = 1,
    )
    // The chevron is always shown and is decorative (null description). The auto-mirrored icon
    // flips in right-to-left layouts.
    Icon(
        Icons.AutoMirrored.Outlined.KeyboardArrowRight, null,
        Modifier
            .padding(start = 2.dp)
            .size(20.dp), tint = MaterialTheme.colorScheme.outline,
    )
}
