package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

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
