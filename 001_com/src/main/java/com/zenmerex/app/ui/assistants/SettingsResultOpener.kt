package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.settings.SettingsIndex

/** Opens a found settings entry. */
internal fun AssistantSettingsState.settingsResultOpener(
    onOpenApp: (String) -> Unit,
    onDismiss: () -> Unit,
    restartOpen: MutableState<Boolean>,
    page: MutableState<String>,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
): (SettingsIndex.Entry) -> Unit = { entry ->
    openFound(this, onOpenApp, onDismiss, restartOpen, page, query, searching, entry)
}
