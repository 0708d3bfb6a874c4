/*
 * Two Compose screens built on HappierClient: a sheet that runs the computer setup wizard for one
 * machine, and a page listing machines for terminal access. The page collects the client's machine
 * flow, passes it through rememberSteadyMachines and draws one row per machine. Tapping a row
 * hands a shell TerminalLaunch for that machine's id to the caller's onTerminal.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.TextBlock
import com.zenmerex.app.ui.onboarding.ComputerSetup
import com.zenmerex.app.ui.onboarding.ComputerSetupWizard
import com.zenmerex.app.ui.onboarding.SetupWizard

/** Лист с мастером настройки машины; содержимое прокручивается. */
@Composable
fun SetupWizardSheet(client: HappierClient, m: MachineInfo, onDismiss: () -> Unit) {
    AdaptiveSheet(onDismiss = onDismiss) {
        // Padding comes before verticalScroll, so the 16dp sides and 20dp bottom stay outside the
        // scrolling area.
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 0.dp).padding(bottom = 20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title shows the machine's host and is indented 4dp more than the wizard below
            // it.
            AppText("Подготовить «${m.host}»", modifier = Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleLarge)
            // The node and step arguments are fixed to Online and Ready rather than taken from m,
            // so the wizard always opens in that state.
            ComputerSetupWizard(
                client,
                m,
                ComputerSetup.Node.Online,
                null,
                SetupWizard.NodeStep(SetupWizard.NodeStep.State.Ready, "В сети"),
            )
        }
    }
}

/* ===== Terminal page ===== */

@Composable
fun TerminalMachinesPage(client: HappierClient, onTerminal: (TerminalLaunch) -> Unit) {
    // collectAsState without an initial value reads the flow's current value and recomposes on
    // each new emission.
    val machines by client.machines.collectAsState()
    val list = rememberSteadyMachines(machines)

    Group(footer = "Командная строка компьютера. Закрытый экран не останавливает то, что в ней запущено; через 30 минут без вас сеанс закроется. Войти в агента — кнопка «Войти» у агента на странице компьютера («Компьютеры»).") {
        // With an empty list only the placeholder is drawn, because forEachIndexed then adds no
        // rows.
        if (list.isEmpty()) TextBlock("Компьютеров пока нет")
        // Dividers go only before rows after the first, so 3 machines get 2 dividers. The click
        // lambda is remembered per machine and onTerminal, so it is rebuilt only when either
        // changes.
        list.forEachIndexed { i, m ->
            if (i > 0) RowDivider()
            // Терминал открывается только для активного компьютера.
            NavRow(
                m.host,
                summary(m),
                Icons.Outlined.Computer,
                onClick = remember(m, onTerminal) {
                    { if (m.active) onTerminal(TerminalLaunch.shell(m.id)) }
                },
            )
        }
    }
}
