/*
 * Sends an undo edit for entry d to one sphere's connectome and reports the outcome through shared
 * states. runCatching keeps every failure inside invoke and turns it into error text.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

internal class ConnectomeUndoAction(
    private val client: HappierClient,
    private val machineId: String,
    private val key: String,
    private val d: Done,
    private val doneState: MutableState<Done?>,
    private val roundState: MutableIntState,
    private val errorState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        runCatching { Connectome.edit(client, machineId, key, "undo", d.id) }
            .onSuccess {
                doneState.value = null
                // Bumps roundState so anything reading it sees a new round after a successful
                // undo.
                roundState.intValue = roundState.intValue + 1
            }
            .onFailure { cause ->
                errorState.value = (cause as? Connectome.Failed)?.message
                    ?: ErrorText.of(cause, "не отменилось")
            }
    }
}
