/*
 * Cancels an unused pairing invite when its Compose effect is disposed, reading both states at
 * dispose time.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.auth.DevicePairing

import kotlinx.coroutines.launch

/** On dispose, cancels the open invite if nobody joined and it isn't a preview. */
internal class InviteDisposable(
    private val preview: DevicePairing.Invite?,
    private val inviteState: MutableState<DevicePairing.Invite?>,
    private val joinedState: MutableState<String?>,
    private val offer: DevicePairing.Offer,
) : DisposableEffectResult {
    override fun dispose() {
        val invite = inviteState.value
        // Any joined name or a preview leaves the invite alone.
        if (joinedState.value == null && invite != null && preview == null) {
            // dispose can't suspend, so cancel is launched on leftBehind; failures are dropped.
            leftBehind.launch { runCatching { offer.cancel(invite) } }
        }
    }
}
