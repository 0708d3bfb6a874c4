package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient

/** Updates the tool's copy on the machine and reports the outcome. */
private suspend fun updateOwnCopy(
    client: HappierClient,
    m: MachineInfo,
    t: AgentTools.Tool,
    c: AgentTools.Copy,
    onChanged: () -> Unit,
    said: MutableState<Pair<String, Boolean>?>,
    busy: MutableState<String?>,
) {
    val r = AgentTools.updateCopy(client, m.id, t, c)
    // The second value flags an error. On success, non-null message and version are joined, so
    // "done" and "2.1" give "done · 2.1".
    said.value = (if (r.ok) listOfNotNull(r.message, r.version)
        .joinToString(" · ") else r.message) to !r.ok
    busy.value = null
    // Let the caller refresh after a successful update.
    if (r.ok) onChanged()
}
