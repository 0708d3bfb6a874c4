/*
 * Asks the assistant's session to sleep now through the given client, turns the outcome into a
 * status message paired with the caller's before value, and stores it in said.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.NightLog
import com.zenmerex.app.core.assistants.sleepAssistantNow
import com.zenmerex.app.core.sync.HappierClient

private suspend fun sleepAssistantNowAndReport(
    a: Assistants.Assistant, client: HappierClient, before: String,
    machineId: String?, said: MutableState<Pair<String?, String>?>, asking: MutableState<Boolean>,
) {
    val r = sleepAssistantNow(client, machineId, a.session.id)
    // Each SleepNow outcome maps to its own line of text; Failed appends the text it carries.
    said.value = before to when (r) {
        NightLog.SleepNow.Started -> "Сон идёт: память разбирается, чат работает как обычно"
        NightLog.SleepNow.Running -> "Сон уже идёт"
        NightLog.SleepNow.AlreadySlept -> "Этой ночью сон уже был — следующий будет ночью"
        is NightLog.SleepNow.Failed -> "Не получилось: ${r.text}"
    }
    // The asking flag is cleared only after the message has been stored.
    asking.value = false
}
