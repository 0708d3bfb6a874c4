package com.zenmerex.desktop.node

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Polls while the process lives until the relay reports healthy, then records the version and marks it running.
private suspend fun CoroutineScope.watch(
    process: Process,
    relayHost: RelayHost,
    cfg: RelayHost.Config,
    started: Long,
    inst: NodeHost.Installed,
) {
    while (process.isAlive) {
        if (relayHost.healthy(cfg)) {
            // Writes the version marker only if it is absent; a failed write is ignored.
            if (!relayHost.workedFile.isFile) runCatching { relayHost.workedFile.writeText(inst.version) }
            relayHost._state.value =
                RelayHost.State(RelayHost.Phase.Running, "Сервер работает", started, inst.version)
            break
        }
        // Polls every half second; if the process exits first, the state is never set.
        delay(500)
    }
}
