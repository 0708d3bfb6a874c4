/*
 * Holds one process-wide map of locally given machine names, replaced whole under @Volatile.
 */
package com.zenmerex.app.core.model

/** Names given to machines on this device, by machine id; they win over the names machines report. */
object LocalMachineNames {
    @Volatile var byId: Map<String, String> = emptyMap()
}
