package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zenmerex.app.core.sync.ExternalOwner
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.TakeResult

import kotlinx.coroutines.CoroutineScope

/**
 * Asks the external owner to hand the session over: when taken, adopt it; when
 * still held, remember who holds it; on failure show the error.
 */
private suspend fun takeExternalSession(
    client: HappierClient,
    m: String,
    n: HappierClient.NativeSession,
    owner: ExternalOwner,
    checkingState: MutableState<Boolean>,
    heldState: MutableState<HappierClient.NativeSession?>,
    busy: SnapshotStateList<String>,
    scope: CoroutineScope,
    machineId: MutableState<String?>,
    errorState: MutableState<String?>,
    onOpen: (String) -> Unit,
) {
    val r = client.takeFromExternal(m, n.remoteSessionId, n.source, owner)
    // Cleared for every result before branching.
    checkingState.value = false
    when (r) {
        TakeResult.Taken -> {
            // Held is cleared before adopting, so no holder stays shown for a session just taken.
            heldState.value = null
            // No longer held elsewhere; adopt it without an owner.
            adoptSession(busy, scope, machineId, errorState, client, onOpen, heldState, n.copy(externalOwner = null), false)
        }
        is TakeResult.Held -> {
            // A Held result without an owner keeps the owner that was asked.
            val resolvedOwner = r.owner ?: owner
            heldState.value = n.copy(externalOwner = resolvedOwner)
        }
        is TakeResult.Failed -> {
            // A failure drops the held session and shows the message instead.
            heldState.value = null
            errorState.value = r.message
        }
    }
}
