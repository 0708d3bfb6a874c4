/*
 * Approves a pairing request and writes the outcome into Compose state: the request's name on
 * success, a fixed title and error text on failure.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.auth.DevicePairing
import com.zenmerex.app.core.net.ErrorText

/** Approve the device's request on the invite, report the outcome, and clear the busy flag either way. */
internal suspend fun approveDevice(
    offer: DevicePairing.Offer,
    invite: DevicePairing.Invite,
    request: DevicePairing.Request.Genuine,
    onJoined: (String) -> Unit,
    joined: MutableState<String?>,
    errorTitle: MutableState<String>,
    error: MutableState<String?>,
    onBusy: (Boolean) -> Unit,
    busy: MutableState<Boolean>,
) {
    runCatching { offer.approve(invite, request) }
        .onSuccess {
            // Set before onJoined runs, so the callback already sees it.
            joined.value = request.name
            onJoined(request.name)
        }
        .onFailure {
            errorTitle.value = "Не удалось подключить"
            error.value = ErrorText.of(it)
        }
    // Runs on either outcome; busy clears before onBusy(false).
    onBusy(false.also { busy.value = false })
}
