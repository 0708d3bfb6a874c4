/*
 * Runs agent-tool detection for one machine by its id; compact switches off both locating and
 * trusting the cache, while a full check turns both on.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient

private suspend fun detectAgents(
    client: HappierClient,
    m: MachineInfo,
    compact: Boolean,
): Map<String, AgentTools.Found> = runCatching {
    // Any failure during detection yields an empty result.
    AgentTools.detect(client, m.id, locate = !compact, trustCache = !compact)
}.getOrDefault(emptyMap())
