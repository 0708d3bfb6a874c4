package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/**
 * Undo one edit of the shown document. On success the caller is told and the
 * round is bumped; a failure lands in [error]. The busy marker is cleared either way.
 */
internal suspend fun undoEdit(
    client: HappierClient,
    loc: ConnectomeSpot,
    revision: Connectome.Edit,
    onChanged: () -> Unit,
    refresh: MutableIntState,
    error: MutableState<String?>,
    undoBusy: MutableState<String?>,
) {
    // runCatching also catches cancellation, so undoBusy is cleared even if the coroutine is
    // cancelled mid-call.
    runCatching { Connectome.edit(client, loc.machineId, loc.key, "undo", revision.id) }
        .onSuccess {
            onChanged()
            // Bump the round only after onChanged, so anything keyed on refresh reloads after the
            // undo.
            refresh.intValue += 1
        }
        .onFailure {
            // A Failed with a null message also falls back to the generic text.
            error.value = (it as? Connectome.Failed)?.message
                ?: ErrorText.of(it, "не отменилось")
        }
    undoBusy.value = null
}
