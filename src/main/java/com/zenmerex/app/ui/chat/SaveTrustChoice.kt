/*
 * Hands a copied list of chosen to onSave; success calls onDismiss, and failure writes a message
 * built by ErrorText into error.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.peers.PeerHolds

private suspend fun saveTrustChoice(
    onSave: suspend (List<PeerHolds.Trust>) -> Unit,
    chosen: SnapshotStateList<PeerHolds.Trust>,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    runCatching { onSave(chosen.toList()) }
        .onSuccess { onDismiss() }
        .onFailure { error.value = "Не сохранилось: ${ErrorText.of(it)}" }
    // Runs after the success path and the caught-failure path alike, so saving is reset either
    // way.
    saving.value = false
}
