package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.LaptopMac
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.core.update.UpdateChannel
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.StatusDot

/** Версия узла для Windows, которую предлагает канал обновлений. */
@Composable
private fun rememberChannelNode(): String? {
    var offered by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // Runs once while this stays composed. A failed fetch is swallowed and the result stays
        // null, so no update dot appears.
        runCatching { UpdateChannel.fetch() }.onSuccess { offered = it.nodeWindows?.version }
    }
    return offered
}

/** Значок по платформе компьютера. */
fun machineIcon(m: MachineInfo): ImageVector = when {
    // isWindows is checked first, so it wins over the platform prefixes. A null platform falls
    // through to the generic icon.
    isWindows(m) -> Icons.Outlined.DesktopWindows
    m.platform?.startsWith("darwin", ignoreCase = true) == true -> Icons.Outlined.LaptopMac
    m.platform?.startsWith("linux", ignoreCase = true) == true -> Icons.Outlined.Dns
    else -> Icons.Outlined.Computer
}

/** Строка одного компьютера в списке. */
@Composable
private fun ComputerRow(m: MachineInfo, current: Boolean, channel: String?, onClick: () -> Unit) {
    // Stays false until the channel fetch succeeds, and only active Windows machines are compared.
    val newer = m.active && isWindows(m) && channel != null && NodeModules.nodeNewer(m.cliVersion, channel)
    ItemRow(
        title = m.host + if (current) " · этот компьютер" else "",
        subtitle = if (m.active) {
            // Null version or platform entries are dropped, so no empty " · " segments appear.
            listOfNotNull(
                "в сети",
                m.cliVersion,
                m.platform?.let { systemName(it) },
            ).joinToString(" · ")
        } else {
            summary(m)
        },
        icon = machineIcon(m),
        hue = if (m.active) Hue.Blue else Hue.Grey,
        iconTint = onlineColor(m.active),
        hollow = !m.active,
        onClick = onClick,
        trailing = {
            if (newer) StatusDot(AppColors.AccentGreen)
        },
    )
}
