/*
 * Compose effect cleanup that cancels an unanswered invite when the effect is disposed.
 */
package com.zenmerex.desktop.node

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.auth.ContourPairing

import kotlinx.coroutines.launch

/** Если пользователь ушёл со страницы, а телефон так и не подключился — отменяем приглашение. */
class PhonePairingBlockDisposable(
    private val offer: ContourPairing.Offer?,
    private val preview: ContourPairing.Invite?,
    private val inviteDelegate: MutableState<ContourPairing.Invite?>,
    private val joinedDelegate: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        val invite = inviteDelegate.value
        // Cancels only when no device has joined, an invite and an offer exist, and no preview
        // invite was given.
        if (joinedDelegate.value == null && invite != null && offer != null && preview == null) {
            // Launched on leftBehind rather than awaited, because dispose cannot suspend.
            leftBehind.launch { cancelInvite(offer, invite) }
        }
    }
}
