/*
 * Approves a requested pairing, then publishes the joined device name or an error to Compose
 * state, and clears the busy flag either way.
 */
package com.zenmerex.desktop.node

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.auth.ContourPairing

/** Подтверждает подключение из статуса `Requested`; при успехе запоминает имя устройства. */
private suspend fun approveInvite(
    offer: ContourPairing.Offer,
    invite: ContourPairing.Invite,
    status: ContourPairing.Status,
    onJoined: (String) -> Unit,
    joinedDelegate: MutableState<String?>,
    errorTitleDelegate: MutableState<String?>,
    errorDelegate: MutableState<String?>,
    onBusy: (Boolean) -> Unit,
    busyDelegate: MutableState<Boolean>,
) {
    // A failed cast of invite or status is caught here too, the same as a failure of approve.
    val e = runCatching {
        offer.approve(invite as ContourPairing.Target, status as ContourPairing.Status.Requested)
    }.exceptionOrNull()
    if (e == null) {
        // Falls back to a fixed label when the request carries no device label.
        val name = (status as ContourPairing.Status.Requested).deviceLabel ?: "без названия"
        joinedDelegate.value = name
        onJoined(name)
    }
    e?.let {
        errorTitleDelegate.value = "Не удалось подключить"
        errorDelegate.value = it.message ?: "Ошибка"
    }
    busyDelegate.value = false
    onBusy(false)
}
