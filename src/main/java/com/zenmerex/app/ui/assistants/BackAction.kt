package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

/** Wraps [back] as a no-argument callback. */
internal fun backAction(
    layout: WindowShape,
    rights: RightsNavigation,
    startPage: AssistantPage,
    state: AssistantSettingsState,
    onDismiss: () -> Unit,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    page: MutableState<String?>,
): () -> Unit = {
    back(
        layout, rights, startPage, state, onDismiss,
        query, searching, page,
    )
}
