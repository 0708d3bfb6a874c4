package com.zenmerex.desktop.node

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.auth.ContourPairing
import com.zenmerex.app.core.auth.Credentials

/**
 * Отключает подключённое устройство. Ошибку показываем в блоке, а список
 * обновляем в любом случае.
 */
private suspend fun revokeDevice(
    creds: Credentials,
    device: ContourPairing.Device,
    error: MutableState<String?>,
    reload: MutableIntState,
) {
    // A failed revoke is caught and shown in the error block, not thrown.
    runCatching { ContourPairing.revoke(creds, device.id) }
        .onFailure { error.value = "Не удалось отключить: ${it.message}" }
    // Bumped on success or failure, so the list always reloads.
    reload.intValue++
}
