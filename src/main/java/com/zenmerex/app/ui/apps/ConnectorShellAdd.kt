/*
 * Attaches one shell to a connector server on the machine, passing the machine id, the server key
 * and the shell's id.
 */
package com.zenmerex.app.ui.apps

import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient

/**
 * Добавляет оболочку [sh] к серверу коннектора на машине.
 */
private suspend fun addConnectorShell(
    client: HappierClient, machine: MachineInfo, s: MachineConnectors.Server,
    sh: MachineConnectors.Shell,
) {
    MachineConnectors.add(client, machine.id, s.key, sh.id)
}
