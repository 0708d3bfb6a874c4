package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.AssistantMemoryOverview
import com.zenmerex.app.core.sync.HappierClient

/** Saves the new text of one memory fact, then closes the editor. */
internal suspend fun editMemoryFact(
    client: HappierClient,
    machineId: String?,
    key: String?,
    fact: AssistantMemoryOverview.Fact,
    text: String,
    editing: MutableState<AssistantMemoryOverview.Fact?>,
) {
    // A null machineId or key throws here before any request is sent.
    AssistantMemoryOverview.edit(client, machineId!!, key!!, fact.id, text)
    // Reached only if the edit succeeded, so a failure leaves the editor open.
    editing.value = null
}
