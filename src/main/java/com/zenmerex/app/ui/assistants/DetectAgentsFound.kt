package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient

/** Detects the agents on the machine; null when detection fails. */
private suspend fun detectAgentsFound(
    client: HappierClient,
    machine: MachineInfo,
): Map<String, AgentTools.Found>? =
    runCatching { AgentTools.detect(client, machine.id, force = false) }.getOrNull()
