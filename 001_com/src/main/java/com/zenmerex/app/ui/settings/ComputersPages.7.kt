package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppChip
import com.zenmerex.app.ui.AppText
import kotlinx.coroutines.CoroutineScope

private fun startLimitsRefresh(client: HappierClient, scope: CoroutineScope) =
    LimitsRefresh.start(client, scope)

/** Computer icon followed by one chip per machine; tapping a chip reports that machine's id. */
@Composable
private fun FlowRowScope.limitCardComputers(quiet: Color, where: List<MachineInfo>, onComputer: (String) -> Unit) {
        // The icon is drawn even when the list is empty, so the row then shows it alone. Its
        // content description gives screen readers a label.
        Icon(
            Icons.Outlined.Computer,
            "Вход на компьютерах",
            Modifier.align(Alignment.CenterVertically).size(20.dp),
            quiet,
        )
        where.forEach { m ->
            val click = remember(onComputer, m) { { onComputer(m.id) } }
            // The click lambda is remembered per machine and callback, so recomposition hands the
            // chip the same instance.
            AppChip(false, click, {
                // Inactive machines take the quiet colour, matching the dot's state.
                AppText(m.host, color = if (m.active) MaterialTheme.colorScheme.onSurface else quiet)
            }, leadingIcon = { OnlineDot(m.active) })
        }
}
