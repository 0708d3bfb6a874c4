/*
 * Opens the sheet for a non-inline draft and closes it for an inline one; a null draft text
 * changes nothing.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

fun syncDraftSheet(inline: Boolean, draft: CharacterDraft, sheet: MutableState<Boolean>) {
    if (!inline && draft.text != null) sheet.value = true
    if (inline && sheet.value && draft.text != null) sheet.value = false
}
