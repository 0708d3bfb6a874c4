/*
 * Saves whether a tool uses its own copy, waits until the machine's install calls confirm that
 * choice, then bumps a counter; other failures become a user-facing error message.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import java.util.concurrent.CancellationException

private suspend fun saveCopyChoice(
    client: HappierClient,
    t: AgentTools.Tool,
    own: Boolean,
    m: MachineInfo,
    again: MutableIntState,
    copyChoiceError: MutableState<String?>,
) = try {
    AgentTools.chooseOwnCopy(client, t.id, own)
    // Wait for the new choice, then bump the counter.
    AgentTools.awaitCopyChoice(AgentInstall.calls(client, m.id), t.id, own)
    again.intValue++
} catch (ce: CancellationException) {
    // Cancellation is rethrown so the coroutine still stops instead of the cancel being shown as a
    // save error.
    throw ce
} catch (e: Exception) {
    // The exception goes only to the log; the user sees just the text set below.
    AppLog.w("MachineAgents", "${t.id}: the choice of the copy was not saved", e)
    copyChoiceError.value = "Не удалось сохранить выбор копии: " +
        ErrorText.of(e, "нет связи")
}
