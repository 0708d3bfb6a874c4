package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.settings.SettingsIndex

/** Wraps [openFound] as a callback for a picked search entry. */
fun openFoundHandler(
    openPage: (AssistantPage) -> Unit,
    state: AssistantSettingsState,
    onOpenApp: (String) -> Unit,
    onDismiss: () -> Unit,
    restartOpen: MutableState<Boolean>,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
): (SettingsIndex.Entry) -> Unit = { entry ->
    openFound(
        openPage, state, onOpenApp, onDismiss,
        restartOpen, query, searching, entry,
    )
}
