package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a callback instead of editing now; every call repeats the edit with these arguments.
 */
fun characterEditAction(
    character: String,
    draft: CharacterDraft,
    inline: Boolean,
    scope: CoroutineScope,
    window: BringIntoViewRequester,
    sheet: MutableState<Boolean>,
): () -> Unit = { editCharacter(character, draft, inline, scope, window, sheet) }

/**
 * Starts editing [character] in [draft]: in place on the page, brought into view through [window]
 * when [inline], otherwise in the sheet that [sheet] opens.
 */
fun editCharacter(
    character: String,
    draft: CharacterDraft,
    inline: Boolean,
    scope: CoroutineScope,
    window: BringIntoViewRequester,
    sheet: MutableState<Boolean>,
) {
    draft.start(character)
    syncDraftSheet(inline, draft, sheet)
    if (inline) scope.launch { bentoIntoView(window) }
}
