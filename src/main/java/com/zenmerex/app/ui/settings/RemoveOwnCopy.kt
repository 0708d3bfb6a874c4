/*
 * Runs one removal through AgentTools and writes the result into three pieces of screen state,
 * calling onChanged only after a success.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient

/** Removes the tool's copy from the machine and reports the outcome. */
private suspend fun removeOwnCopy(
    client: HappierClient,
    m: MachineInfo,
    t: AgentTools.Tool,
    c: AgentTools.Copy,
    onChanged: () -> Unit,
    said: MutableState<Pair<String, Boolean>?>,
    busy: MutableState<String?>,
    removed: MutableState<Boolean>,
) {
    val r = AgentTools.removeCopy(client, m.id, t, c)
    // The Boolean is the negation of ok, marking the message as an error when removal failed; busy
    // is cleared either way.
    said.value = r.message to !r.ok
    busy.value = null
    if (r.ok) {
        removed.value = true
        onChanged()
    }
}
