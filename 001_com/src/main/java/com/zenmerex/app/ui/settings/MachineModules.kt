package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.core.voice.MachineModels
import com.zenmerex.app.core.voice.MachineStt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The optional add-ons on one machine: its Node modules and the speech-recognition state for its
 *  voice input. Every mutation runs in the given scope and replaces the whole status with the one
 *  the server returns. */
@Stable
class MachineModules(
    val client: HappierClient,
    val machineId: String,
    private val scope: CoroutineScope,
) {
    var status: NodeModules.Status? by mutableStateOf(null)
        internal set
    var stt: MachineStt.Status? by mutableStateOf(null)
        internal set
    /** Result line of the last remove, null until one has finished. */
    var note: String? by mutableStateOf(null)
        private set

    fun install(mod: NodeModules.Module) = act { NodeModules.install(client, machineId, mod.id) }
    fun cancel(mod: NodeModules.Module) = act { NodeModules.cancel(client, machineId, mod.id) }
    fun remove(mod: NodeModules.Module, machineName: String) {
        scope.launch {
            val r = runCatching { NodeModules.remove(client, machineId, mod.id) }
            // getOrThrow is only reached after isSuccess, so it returns the value; on failure
            // exceptionOrNull is always non-null.
            note = if (r.isSuccess) "Освобождено ${NodeModules.size(r.getOrThrow())} на «$machineName»"
            else "Не удалось удалить: ${ErrorText.of(r.exceptionOrNull()!!)}"
            // The remove call yields a size rather than a status, so the list is fetched again
            // after either outcome.
            status = NodeModules.status(client, machineId)  // refreshed whatever the outcome
        }
    }
    fun setKeep(on: Boolean) {
        // The server's reply replaces the whole speech state, not just the keep flag.
        scope.launch { stt = MachineStt.keepRecordings(client, machineId, on) }
    }

    private fun act(work: suspend () -> NodeModules.Status) {
        scope.launch { status = work() }
    }

    /** True while a module download/check or a speech model download/install is in flight. */
    val busy: Boolean
        get() {
            val mods = (status as? NodeModules.Status.Ok)?.modules
            // Only an Ok status carries modules; any other status falls through to the speech
            // check.
            if (mods != null && mods.any { it.state == NodeModules.State.Downloading || it.state == NodeModules.State.Checking }) return true
            // No speech state loaded yet counts as idle.
            val s = stt ?: return false
            return s.state == MachineStt.State.Downloading || s.models.any { it.state == MachineModels.State.Installing }
        }
}
