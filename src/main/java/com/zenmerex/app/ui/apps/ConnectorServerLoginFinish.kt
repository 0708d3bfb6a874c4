/*
 * Finishes a connector-server login by sending the pasted value, then clearing the link
 * startServerLogin stored.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient

/**
 * Завершает логин: отправляет вставленное пользователем значение
 * (`loginFinish`), затем сбрасывает [loginAt].
 */
private suspend fun finishServerLogin(
    client: HappierClient, machine: MachineInfo, s: MachineConnectors.Server,
    pasted: MutableState<String>, loginAt: MutableState<String?>,
) {
    // Trim drops whitespace picked up when pasting.
    val value = pasted.value.trim()
    MachineConnectors.loginFinish(client, machine.id, s.key, value)
    // Skipped if loginFinish throws, so the link stays.
    loginAt.value = null
}
