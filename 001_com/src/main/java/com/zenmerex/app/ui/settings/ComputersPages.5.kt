package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.core.update.UpdateChannel
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.NoticeTone

/** One computer's content page. */
@Composable
fun ComputerPage(
    client: HappierClient,
    platform: SettingsPlatform,
    machineId: String,
    onTerminal: (TerminalLaunch) -> Unit,
    onSubscriptions: () -> Unit,
    onPage: ((String) -> Unit)? = { },
) {
    val machines by client.machines.collectAsState()
    val info = machines[machineId]
    // Returning here skips every remember below, so a computer that reappears starts with fresh
    // page state.
    if (info == null) {
        Group { PlainLabel("Компьютер не найден (возможно, не на связи).") }
        return
    }
    val m = info
    val isCurrent = m.id == currentMachineId(machines.values, platform.localHost)

    // Changing this counter refetches the update manifest and re-probes the modules. Keyed on
    // machineId so switching computers resets it and the sheet flags.
    var refresh by remember(machineId) { mutableIntStateOf(0) }
    var wizard by remember(machineId) { mutableStateOf(false) } // setup wizard sheet
    var doctor by remember(machineId) { mutableStateOf(false) } // doctor sheet
    var restartOpen by remember(machineId) { mutableStateOf(false) } // restart sheet

    // Latest published update manifest; stays null if the fetch fails.
    var channel by remember { mutableStateOf<UpdateChannel.Manifest?>(null) }
    // A failed fetch is swallowed and leaves the previous manifest in place. The manifest is not
    // keyed on machineId, so it survives switching computers.
    LaunchedEffect(refresh) { runCatching { UpdateChannel.fetch() }.onSuccess { channel = it } }

    val modules = rememberMachineModules(client, m.id, refresh, m.active)
    val ok = modules.status as? NodeModules.Status.Ok

    // Common page body; each branch below supplies its own part.
    val body: @Composable (@Composable () -> Unit) -> Unit = { content ->
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            content()
        }
    }

    // This computer, with its own node settings.
    if (isCurrent && platform.thisComputerHere) {
        // The current computer gets the local page only where the platform offers it. Otherwise it
        // falls through to the remote layout with the "этот компьютер" suffix.
        platform.ThisComputerNodeSettings(machineId = m.id, onPage = onPage)
        body {
            platform.LocalAgents(onPage)
        }
    } else {
        // Another computer.
        ObjectHeader(machineIcon(m), if (m.active) Hue.Blue else Hue.Grey,
            title = m.host + if (isCurrent) " · этот компьютер" else "", active = m.active, subtitle = summary(m))

        if (!m.active) {
            // Offline: offer a restart where possible.
            Notice(
                body = "Агенты, голос и окно команд появятся, когда он будет на связи.",
                actionLabel = if (isWindows(m)) "Перезапустить ZenmeRex" else null,
                title = "Компьютер не в сети",
                icon = Icons.Outlined.CloudOff,
                tone = NoticeTone.Warning,
                onAction = { restartOpen = true },
            )
        }
        // Node version: from the modules probe, else the last known CLI version.
        val nodeVersion = ok?.nodeVersion ?: m.cliVersion
        if (m.active) {
            // An update is offered only when the manifest's version is newer than nodeVersion.
            // There is no offer while the manifest is null.
            RemoteNodeUpdate(
                client = client,
                machine = m,
                nodeVersion = nodeVersion,
                availableNode = channel?.nodeWindows?.version?.takeIf { NodeModules.nodeNewer(nodeVersion, it) },
                notes = channel?.nodeWindows?.notes,
            )
        } else {
            NodeVersionRow(nodeVersion, "последнее, что известно")
        }

        body { }
    }

    // The sheets sit after both branches, so they open from either layout.
    if (restartOpen) {
        RestartNodeSheet(client, m) { restartOpen = false }
    }
    if (wizard) {
        SetupWizardSheet(client, m) { wizard = false }
    }
    if (doctor) {
        MachineDoctorSheet(client, m) { doctor = false }
    }
}
