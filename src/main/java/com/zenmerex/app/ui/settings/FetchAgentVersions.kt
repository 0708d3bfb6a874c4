package com.zenmerex.app.ui.settings

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient

/** Asks the machine for each tool's version and stores it under the tool's id. */
private suspend fun fetchAgentVersions(
    versions: SnapshotStateMap<String, String?>,
    client: HappierClient,
    m: MachineInfo,
) = AgentTools.all.forEach { t ->
    versions[t.id] = AgentTools.version(client, m.id, t)
}
