/*
 * Finds which agent programs a computer has and lets the user pick one. Detection runs once per
 * machine id and falls back to an empty map. The rows walk every AgentKind and hide the ones not
 * installed, unless all are offered or the kind is the current pick. Each row shows why it cannot
 * be picked, or else the found version.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.ChoiceRow

/** The agent programs found on computer [machineId], by agent id; empty until detection answers. */
@Composable
fun rememberAgentsFound(client: HappierClient, machineId: String?): Map<String, AgentTools.Found> {
    // Keyed by machineId, so a change of machine resets to empty until detection answers again.
    var found by remember(machineId) { mutableStateOf<Map<String, AgentTools.Found>>(emptyMap()) }
    LaunchedEffect(machineId) {
        // A null machine leaves the map empty, and a failed detection also gives an empty map.
        if (machineId != null) found = runCatching { AgentTools.detect(client, machineId) }.getOrDefault(emptyMap())
    }
    return found
}

/**
 * One row per agent to pick from: those [found] on the computer, and with [offerLocalModel] the
 * others too, shown as not installed. [cap] tells why an agent cannot be picked now (null when it
 * can); [selected] is marked.
 */
@Composable
fun AgentChoiceRows(
    client: HappierClient,
    machineId: String,
    found: Map<String, AgentTools.Found>,
    selected: String,
    offerLocalModel: Boolean = false,
    cap: (AgentKind) -> String? = { null },
    onPick: (String) -> Unit,
) {
    for (kind in AgentKind.entries) {
        val here = found[kind.id]?.available == true
        // The selected agent is always listed, even when it is not installed.
        if (!here && !offerLocalModel && kind.id != selected) continue
        // The cap reason comes before the not-installed reason. The selected agent never gets the
        // not-installed reason.
        val why = cap(kind) ?: if (!here && kind.id != selected) "не установлен на компьютере" else null
        ChoiceRow(
            kind.title, why ?: found[kind.id]?.version, selected = kind.id == selected,
            enabled = why == null || kind.id == selected,
        ) { if (kind.id != selected) onPick(kind.id) }
    }
}
