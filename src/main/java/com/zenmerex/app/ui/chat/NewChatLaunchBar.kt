/*
 * The launch choices for a new chat live in the controller's launch state, and every chip writes
 * back through controller.setLaunch with a copy. The bar itself keeps only which menus are open
 * and the lists fetched for them. Three effects do the fetching: the agent's models on the chosen
 * computer, the models of a picked model service, and the subfolders of the current folder, which
 * are fetched only while the folder menu is open. The model sheet at the end reuses
 * SessionParamsSheet with only the launch-relevant callbacks wired.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.neural.NodeNeuralApi
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.neural.LaunchSourceControls

/**
 * Where a new chat starts, above its empty transcript: the computer, the folder on it (browsed
 * through the computer's folders), the agent, its model (with the model service or account in the model sheet) and
 * its permission mode. The choices go to the controller's launch settings, which the first message starts the chat on.
 */
@Composable
internal fun NewChatLaunchBar(client: HappierClient, controller: ChatController) {
    val launch by controller.launch.collectAsState()
    val machines by client.machines.collectAsState()
    // This is null when no computer is chosen or its id is no longer among the machines, and then
    // the folder chip is hidden.
    val machine = launch.machineId?.let { machines[it] }
    // Without a chosen directory, the folder shows the computer's home. The launch directory stays
    // null, so the chip reads as unselected while still naming that home.
    val folder = launch.directory ?: machine?.homeDir
    var folderOpen by remember { mutableStateOf(false) }
    var agentOpen by remember { mutableStateOf(false) }
    var modeOpen by remember { mutableStateOf(false) }
    var modelOpen by remember { mutableStateOf(false) }
    val accounts by client.accounts.state.collectAsState()
    val machineModels by controller.machineModels.collectAsState()
    var providerModels by remember { mutableStateOf(emptyList<ModelInfo>()) }
    // The result is not returned here. It arrives through controller.machineModels and is looked
    // up by key below.
    LaunchedEffect(launch.agent, launch.machineId, folder) { controller.refreshModels(launch.agent, launch.machineId, folder) }
    // A change of computer or service restarts this effect. Without both of them, the list is
    // empty.
    LaunchedEffect(launch.machineId, launch.provider) {
        providerModels = launch.machineId?.let { m -> launch.provider?.let { NodeNeuralApi.models(client, m, it.key) } }.orEmpty()
    }
    // A picked model service offers its own models; otherwise the agent's on the computer.
    val models = if (launch.provider != null) providerModels else machineModels["${launch.machineId}|${launch.agent.id}"].orEmpty()
    var entries by remember { mutableStateOf(emptyList<HappierClient.FsEntry>()) }
    // Keying on folderOpen clears the list when the menu closes and fetches it again on reopen.
    // Moving into another folder changes folder and fetches that one.
    LaunchedEffect(folderOpen, launch.machineId, folder) {
        val mid = launch.machineId
        entries = if (folderOpen && mid != null && folder != null) {
            // Only directories are kept, sorted without regard to case. Any failure gives an empty
            // list, so the menu still offers ".." and the pick item.
            runCatching { client.fsList(mid, folder).filter { it.isDir }.sortedBy { it.name.lowercase() } }.getOrDefault(emptyList())
        } else emptyList()
    }
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp)) {
        // Revoked computers are not offered. Picking a computer resets the directory, so the
        // folder falls back to that computer's home.
        machines.values.filter { !it.revoked }.forEach { m ->
            FilterChip(
                selected = m.id == launch.machineId,
                onClick = { controller.setLaunch { it.copy(machineId = m.id, directory = null) } },
                label = { Text(m.host) },
                modifier = Modifier.padding(end = 6.dp),
            )
        }
        if (machine != null) Box {
            FilterChip(
                selected = launch.directory != null,
                onClick = { folderOpen = true },
                label = { Text(folder ?: "Папка") },
                leadingIcon = { Icon(Icons.Outlined.Folder, null) },
                modifier = Modifier.padding(end = 6.dp),
            )
            DropdownMenu(folderOpen, onDismissRequest = { folderOpen = false }) {
                // ".." appears only when RemotePath.parent returns a folder for the current one.
                folder?.let(RemotePath::parent)?.let { up ->
                    DropdownMenuItem(text = { Text("..") }, onClick = { controller.setLaunch { it.copy(directory = up) } })
                }
                // Tapping a folder moves into it but leaves the menu open. This lets the user go
                // deeper, since the list reloads for the new folder.
                entries.forEach { e ->
                    DropdownMenuItem(text = { Text(e.name) }, onClick = { controller.setLaunch { it.copy(directory = e.path) } })
                }
                // This stores the folder shown, including the home fallback, as the explicit
                // directory, and closes the menu.
                DropdownMenuItem(text = { Text("Выбрать эту папку") }, onClick = { controller.setLaunch { it.copy(directory = folder) }; folderOpen = false })
            }
        }
        Box {
            FilterChip(selected = false, onClick = { agentOpen = true }, label = { Text(launch.agent.title) })
            DropdownMenu(agentOpen, onDismissRequest = { agentOpen = false }) {
                // Switching the agent clears the model and the service, so nothing picked for the
                // previous agent carries over.
                AgentKind.entries.forEach { a ->
                    DropdownMenuItem(text = { Text(a.title) }, onClick = { controller.setLaunch { it.copy(agent = a, modelId = null, provider = null) }; agentOpen = false })
                }
            }
        }
        // The label shows the model's name if the list has it, otherwise its raw id, otherwise the
        // placeholder.
        FilterChip(
            selected = launch.modelId != null,
            onClick = { modelOpen = true },
            label = { Text(models.firstOrNull { it.id == launch.modelId }?.name ?: launch.modelId ?: "Модель") },
            modifier = Modifier.padding(start = 6.dp),
        )
        Box(Modifier.padding(start = 6.dp)) {
            // permissionTitle searches the modes of both agents, so the label resolves whichever
            // agent is chosen.
            FilterChip(selected = false, onClick = { modeOpen = true }, label = { Text(permissionTitle(launch.permissionMode)) })
            DropdownMenu(modeOpen, onDismissRequest = { modeOpen = false }) {
                // The offered modes follow the current agent, for example read-only only for Codex
                // and plan only for Claude.
                permissionOptions(launch.agent).forEach { o ->
                    DropdownMenuItem(text = { Text(o.title) }, onClick = { controller.setLaunch { it.copy(permissionMode = o.id) }; modeOpen = false })
                }
            }
        }
    }
    // Only the model and effort change the launch here. The agent, speed, fast and shared
    // callbacks do nothing, and the service or account is chosen through LaunchSourceControls.
    if (modelOpen) SessionParamsSheet(
        agent = launch.agent, models = models, model = launch.modelId, fast = null, effort = launch.effort, speed = "",
        agentKinds = emptyList(), machines = null, creating = false, connecting = false, showAgent = false,
        onAgent = {}, onModel = { m -> controller.setLaunch { it.copy(modelId = m) } },
        onEffort = { e -> controller.setLaunch { it.copy(effort = e) } },
        onSpeed = {}, onFast = {}, onShared = {}, onDismiss = { modelOpen = false }, title = "Модель нового чата",
        subscriptionContent = { LaunchSourceControls(client, controller, launch, accounts) },
    )
}
