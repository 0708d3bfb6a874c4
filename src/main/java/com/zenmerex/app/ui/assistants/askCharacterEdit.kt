/*
 * Starts a requested character edit at most once per request, clearing the state flag before
 * editing begins.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

fun askCharacterEdit(
    state: AssistantSettingsState,
    character: String?,
    draft: CharacterDraft,
    inline: Boolean,
    scope: CoroutineScope,
    window: BringIntoViewRequester,
    sheet: MutableState<Boolean>,
) {
    // Does nothing, and leaves the flag set, while no character is given.
    if (!state.askCharacter || character == null) return
    state.askCharacter = false
    editCharacter(character, draft, inline, scope, window, sheet)
}
