package com.zenmerex.app.ui.apps

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient

/**
 * Запускает логин для сервера коннектора:
 * получает ссылку для входа (`loginStart`), запоминает её в [loginAt]
 * и пытается сразу открыть её на устройстве.
 */
private suspend fun startServerLogin(
    client: HappierClient, machine: MachineInfo, s: MachineConnectors.Server,
    loginAt: MutableState<String?>, uri: UriHandler,
) {
    // If this throws, [loginAt] is left unchanged and the error reaches the caller.
    val url = MachineConnectors.loginStart(client, machine.id, s.key)
    loginAt.value = url
    // Failures to open are ignored, and the link stays stored in [loginAt].
    runCatching { uri.openUri(url) }
}
