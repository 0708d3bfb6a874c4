package com.zenmerex.desktop.node

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.auth.ContourPairing
import com.zenmerex.desktop.DesktopContainer

import kotlinx.coroutines.delay

/** Раз в 2 секунды запрашивает предложение у контейнера, пока оно не появится. */
private suspend fun waitForOwnServerOffer(
    container: DesktopContainer,
    offerDelegate: MutableState<ContourPairing.Offer?>,
) {
    while (true) {
        // Checked before the delay, so an offer already present returns at once.
        if (offerDelegate.value != null) return
        delay(2_000)
        // A null result keeps polling.
        offerDelegate.value = container.phoneOffer()
    }
}
