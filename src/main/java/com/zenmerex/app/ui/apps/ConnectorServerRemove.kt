/*
 * Removes a connector server from the machine, addressed by the machine id and the server's key.
 */
package com.zenmerex.app.ui.apps

import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient

/**
 * Убирает сервер коннектора с машины.
 */
private suspend fun removeConnectorServer(
    client: HappierClient, machine: MachineInfo, s: MachineConnectors.Server,
) {
    MachineConnectors.remove(client, machine.id, s.key, null)
}
