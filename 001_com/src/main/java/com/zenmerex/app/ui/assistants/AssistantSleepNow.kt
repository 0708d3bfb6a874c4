/*
 * Asks the client to run the assistant's sleep now, turns the outcome into a user-facing message,
 * stores that message paired with the caller's text, then clears the asking flag.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.NightLog
import com.zenmerex.app.core.assistants.sleepAssistantNow
import com.zenmerex.app.core.sync.HappierClient

/**
 * Кнопка «Уснуть»: просит прогнать сон ассистента сейчас и кладёт ответ
 * в [said]. «Этой ночью сон уже был» — тоже ответ.
 */
suspend fun runAssistantSleepNow(
    before: String,
    client: HappierClient,
    machineId: String,
    a: Assistants.Assistant,
    said: MutableState<Pair<String, String>>,
    asking: MutableState<Boolean>,
) {
    val r = sleepAssistantNow(client, machineId, a.session.id)
    // The when is an expression with no else branch, so it must cover every outcome; only Failed
    // carries text, shown after the prefix.
    val text = when (r) {
        NightLog.SleepNow.Started -> "Сон идёт: память разбирается, чат работает как обычно"
        NightLog.SleepNow.Running -> "Сон уже идёт"
        NightLog.SleepNow.AlreadySlept -> "Этой ночью сон уже был — следующий будет ночью"
        is NightLog.SleepNow.Failed -> "Не получилось: ${r.text}"
    }
    // The message is paired with before, so each reply stays tied to the text that led to it.
    said.value = before to text
    asking.value = false
}
