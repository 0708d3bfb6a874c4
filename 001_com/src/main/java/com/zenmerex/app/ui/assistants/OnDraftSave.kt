/*
 * Forwards the new draft to storeDraft, passing the client, key and both state holders unchanged,
 * with the draft as the last argument.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.sync.HappierClient

private suspend fun onDraftSave(
    next: AssistantContext.Draft,
    client: HappierClient,
    key: String,
    draft: MutableState<AssistantContext.Draft>,
    justSaved: MutableState<Boolean>,
) = storeDraft(client, key, draft, justSaved, next)
