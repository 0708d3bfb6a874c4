package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice

// Body of the computer page: update notice, agents, voice modules,
// security rows and the action section.
@Composable
fun ComputerPageBody(
    machine: MachineInfo,
    ok: NodeModules.Status.Ok?,
    client: HappierClient,
    onTerminal: (TerminalLaunch) -> Unit,
    onSubscriptions: () -> Unit,
    modules: MachineModules,
    refresh: MutableIntState,
    platform: SettingsPlatform,
    wizard: MutableState<Boolean>,
    doctor: MutableState<Boolean>,
    restartOpen: MutableState<Boolean>,
    onPage: (String) -> Unit,
) {
    // Security rows are shown for every machine, active or not.
    val security: @Composable () -> Unit = {
        platform.ThisComputerSecurityRows(onPage)
    }

    // Shown only when an Ok status exists and carries a channel error, whether or not the machine
    // is active.
    ok?.channelError?.let {
        Notice("Компьютер «${machine.host}» не смог получить обновления: $it", true)
    }

    // An inactive machine shows no agents, voice modules or terminal rows. Only the update notice,
    // security rows and "Проверить снова" remain.
    if (machine.active) {
        MachineAgents(
            client,
            machine,
            onTerminal,
            refresh = refresh.intValue,
            onSubscriptions = onSubscriptions,
        )

        // Per-machine modules of the voice section.
        Group("Голос и распознавание") {
            MachineModuleRows(modules, machine.host, machine.platform, onPage = onPage)
        }

        // The module note appears below the voice group, and only when non-null.
        modules.note?.let {
            Notice(it)
        }
    }

    security()

    Group {
        if (machine.active) {
            // Shell session opened on this machine.
            NavRow(
                title       = "Окно команд",
                subtitle    = null,
                icon        = Icons.Outlined.Terminal,
                iconHue     = Hue.Grey,
                onClick     = { onTerminal(TerminalLaunch.shell(machine.id)) }
            )

            // These rows only raise flags. The wizard and doctor are opened by whoever observes
            // the state.
            NavRow(
                title       = "Подготовить компьютер",
                subtitle    = "Codex, Claude Code и распознавание речи — по шагам",
                icon        = Icons.Outlined.Checklist,
                iconHue     = Hue.Blue,
                onClick     = { wizard.value = true }
            )

            NavRow(
                title       = "Проверить и починить",
                subtitle    = "Место, права, прокси, сертификаты, драйверы — что мешает ZenmeRex",
                icon        = Icons.Outlined.MedicalServices,
                iconHue     = Hue.Green,
                onClick     = { doctor.value = true }
            )
        }

        ActionRow(
            title   = "Проверить снова",
            icon    = Icons.Outlined.Refresh,
            onClick = { refresh.intValue = refresh.intValue + 1 }
        )

        // Restart is offered only for an active Windows machine.
        if (isWindows(machine) && machine.active) {
            // This row only sets restartOpen. It does not restart anything itself.
            ActionRow(
                title   = "Перезапустить ZenmeRex",
                icon    = Icons.Outlined.RestartAlt,
                danger  = true,
                onClick = { restartOpen.value = true }
            )
        }
    }
}
