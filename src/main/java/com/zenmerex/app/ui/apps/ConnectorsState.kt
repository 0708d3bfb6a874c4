/*
 * Holds Compose-observable connector listings per machine and runs loads, per-server checks and
 * caller-supplied changes in the given coroutine scope. read fills listings and then checks every
 * server whose status is null; checkNow writes each result back through replace. change runs the
 * caller's work and then calls read again. The checking map serves as the busy set for both checks
 * and changes. When preview is non-null, no method calls the client.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConnectorsState(private val client: HappierClient, private val preview: Map<String, MachineConnectors.Listing>?, private val scope: CoroutineScope) {
    /** Loaded listing per machine id. */
    val listings = mutableStateMapOf<String, Loaded>()
    /** Running work, keyed by "machineId/serverKey" for checks or by the caller's busy tag for changes. */
    val checking = mutableStateMapOf<String, Boolean>()
    var place by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)

    fun read(m: MachineInfo) {
        if (preview != null) {
            preview[m.id]?.let { listings[m.id] = Loaded.Ok(it) }
            return
        }
        if (!m.active) return
        // A listing already shown stays visible during a reload; only a machine without an Ok
        // listing shows Loading.
        if (listings[m.id] !is Loaded.Ok) listings[m.id] = Loaded.Loading
        scope.launch {
            // On failure getOrNull gives null, so no checks start; otherwise status-less servers
            // are checked one after another in this coroutine, since checkNow suspends.
            runCatching { MachineConnectors.list(client, m.id) }
                .onSuccess { listings[m.id] = Loaded.Ok(it) }
                .onFailure {
                    // oldNode is true only when the error is a ConnectorsException carrying that
                    // flag.
                    listings[m.id] = Loaded.Failed(
                        ErrorText.of(it, "Не удалось прочитать"),
                        oldNode = (it as? MachineConnectors.ConnectorsException)?.oldNode == true,
                    )
                }
                .getOrNull()
                ?.servers
                ?.filter { it.status == null }
                ?.forEach { checkNow(m.id, it.key) }
        }
    }

    fun check(machineId: String, key: String) { if (preview == null) scope.launch { checkNow(machineId, key) } }

    private suspend fun checkNow(machineId: String, key: String) {
        // A check already running for the same machine and key is skipped, so repeated requests
        // start only one.
        if (checking["$machineId/$key"] == true) return
        checking["$machineId/$key"] = true
        runCatching { MachineConnectors.check(client, machineId, key) }
            .onSuccess { replace(machineId, key) { s -> s.copy(status = it) } }
            .onFailure { error = ErrorText.of(it, "Проверка не удалась") }
        // The key is freed after success or failure, because runCatching catches the exception.
        checking.remove("$machineId/$key")
    }

    private fun replace(machineId: String, key: String, change: (MachineConnectors.Server) -> MachineConnectors.Server) {
        // The result is dropped if the machine holds no Ok listing or its listing is null.
        val ok = listings[machineId] as? Loaded.Ok ?: return
        val l = ok.listing ?: return
        listings[machineId] = Loaded.Ok(l.copy(servers = l.servers.map { if (it.key == key) change(it) else it }))
    }

    fun change(m: MachineInfo, busy: String, work: suspend () -> Unit) {
        if (preview != null) return
        checking[busy] = true
        error = null
        scope.launch {
            runCatching { work() }.onFailure { error = ErrorText.of(it, "Не получилось") }
            checking.remove(busy)
            // The reload runs even when work failed, so the shown listing follows the machine's
            // current state.
            read(m)
        }
    }
}
