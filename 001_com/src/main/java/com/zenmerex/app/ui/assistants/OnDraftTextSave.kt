/*
 * Saves edited text by giving storeDraft a copy of draft.value, read at call time, with only its
 * text replaced.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.sync.HappierClient

private suspend fun onDraftTextSave(
    text: String,
    draft: MutableState<AssistantContext.Draft>,
    client: HappierClient,
    key: String,
    justSaved: MutableState<Boolean>,
) = storeDraft(client, key, draft, justSaved, draft.value.copy(text = text))
