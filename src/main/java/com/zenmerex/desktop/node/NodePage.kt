/*
 * Builds the settings page for the local node from the node's view, the installer's state, the
 * client's machine list and a periodically re-read installed version. The header and update card
 * show that state. The agents switch and the install-from-file action run in coroutines guarded by
 * one busy flag and report failures in a shared error, shown ahead of installer and node errors.
 * nodeWords turns node and installer state into the one line that both the header and the wizard
 * use.
 */
package com.zenmerex.desktop.node

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.update.UpdateNotices
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.settings.NodeUpdateCard
import com.zenmerex.app.ui.settings.ObjectHeader
import com.zenmerex.app.ui.settings.ThisComputerPages
import com.zenmerex.desktop.DesktopContainer
import com.zenmerex.desktop.LocalAppWindow
import com.zenmerex.desktop.SystemFileDialogs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This computer's node: its state, the agents-here switch, the node's own update, installing it
 * from a file, the allowed folders and the phones paired to the own server. [onOpen] opens a
 * [ThisComputerPages] page.
 */
@Composable
fun NodePage(container: DesktopContainer, machineId: String, onOpen: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val view by container.nodeView.collectAsState()
    val setup by container.nodeInstaller.state.collectAsState()
    val client by container.client.collectAsState()
    // Without a client there is no machine list, so the machine counts as offline and the header
    // falls back to a generic name.
    val machines = client?.machines?.collectAsState()?.value
    val online = machines?.get(machineId)?.active == true
    val agentsOn = remember { mutableStateOf(container.desktopPrefs.agentsHere) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The first read happens during composition; the effect below keeps it current.
    val installed = remember { mutableStateOf(container.node.installed()) }
    // The node's files change under the updater and the installer, so they are re-read now and then.
    LaunchedEffect(view, setup) {
        while (true) {
            installed.value = withContext(Dispatchers.IO) { container.node.installed() }
            delay(5_000)
        }
    }
    val window = LocalAppWindow.current

    ObjectHeader(
        Icons.Outlined.Computer,
        if (online) Hue.Blue else Hue.Grey,
        machines?.get(machineId)?.host ?: "Этот компьютер",
        online,
        nodeWords(view.state, installed.value?.version, setup),
    )

    Group(title = "ZenmeRex на этом компьютере") {
        SwitchRow(
            title = "Агенты на этом компьютере",
            subtitle = "Ассистенты и чаты с других устройств работают здесь",
            checked = agentsOn.value,
            icon = Icons.Outlined.SmartToy,
            hue = Hue.Green,
            enabled = !busy && client != null,
        ) {
            busy = true
            error = null
            scope.launch {
                // A failure is shown as its message, or as the exception's class name when it has
                // none; busy is cleared either way.
                runCatching { toggleAgentsHere(container, agentsOn) }
                    .onFailure { error = it.message ?: it::class.java.simpleName }
                busy = false
            }
        }
        RowDivider()
        // Disabled while an install is already running; cancelling the file dialog leaves
        // everything as it was.
        ActionRow(
            title = "Установить из файла…",
            icon = Icons.Outlined.FileOpen,
            enabled = !busy && setup?.working != true,
            onClick = {
                val zip = SystemFileDialogs.open(window, "Сборка ZenmeRex для компьютера",
                    listOf(SystemFileDialogs.Filter("ZIP", listOf("zip")))).firstOrNull() ?: return@ActionRow
                busy = true
                error = null
                scope.launch {
                    runCatching { installNodeInto(container, zip, installed) }
                        .onFailure { error = "ZenmeRex не установился: ${it.message ?: it::class.java.simpleName}" }
                    busy = false
                }
            },
        )
        RowDivider()
        AllowedFoldersRow(container.node) { onOpen(ThisComputerPages.FOLDERS) }
    }
    (error ?: setup?.error ?: view.state.message?.takeIf { view.state.phase == NodeHost.Phase.Failed })
        ?.let { Notice(text = it, error = true) }

    // The update card appears only once a version is installed; the saved updater state falls back
    // to defaults when none is stored.
    installed.value?.let { node ->
        val st = remember(view, node) { NodeUpdater.read(container.node.root) ?: NodeUpdater.State() }
        // withApp is true when any update notice concerns the app itself.
        val model = container.nodeUpdateModel(st, node.version, container.appUpdater.channelNode.value?.version,
            withApp = UpdateNotices.items.collectAsState().value.any { it.app })
        NodeUpdateCard(node.version, model, button = true, asking = false) {
            container.nodeButton(model)
        }
    }

    PhoneGroup(container)
}

/** One line about the node: installing, its process phase, or that it is not installed yet. */
internal fun nodeWords(state: NodeHost.State, version: String?, setup: NodeInstaller.State?): String = when {
    // Installer work outranks the node phase. Example: Downloading at 42 gives "Скачиваю ZenmeRex
    // — 42%", and with no percent the line ends in an ellipsis; any other working step reads as
    // enabling agents.
    setup != null && setup.working -> when (setup.step) {
        NodeInstaller.Step.Checking -> "Проверяю обновления…"
        NodeInstaller.Step.Downloading -> "Скачиваю ZenmeRex" + (setup.percent?.let { " — $it%" } ?: "…")
        NodeInstaller.Step.Installing -> "Устанавливаю ZenmeRex" + (setup.percent?.let { " — $it%" } ?: "…")
        else -> "Включаю агентов…"
    }
    // With no installed version the phase is ignored; otherwise the version is shown with the
    // phase.
    version == null -> "ZenmeRex на компьютере не установлен"
    else -> when (state.phase) {
        NodeHost.Phase.Off -> "ZenmeRex $version · выключен"
        NodeHost.Phase.Linking -> "ZenmeRex $version · привязываю к аккаунту"
        NodeHost.Phase.Starting -> "ZenmeRex $version · запускается"
        NodeHost.Phase.Running -> "ZenmeRex $version · работает"
        NodeHost.Phase.Restarting -> "ZenmeRex $version · перезапускается"
        NodeHost.Phase.Failed -> "ZenmeRex $version · остановился с ошибкой"
    }
}
