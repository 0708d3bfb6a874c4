package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.settings.SettingsIndex
import com.zenmerex.app.core.term.TerminalLaunch

/**
 * The "open Settings at [target]" reference: it forwards the given state cells and the target to
 * [settingsScreenOpen], which updates those cells so Settings shows the requested entry.
 */
internal fun settingsOpenRef(
    queryDelegate: MutableState<String>,
    searchingDelegate: MutableState<Boolean>,
    nodeOfDelegate: MutableState<String?>,
    subOfDelegate: MutableState<String?>,
    terminalDelegate: MutableState<TerminalLaunch?>,
    appearanceDelegate: MutableState<AppearanceSub?>,
    appearanceTrailDelegate: MutableState<String>,
    pageDelegate: MutableState<Page?>,
    extraDelegate: MutableState<Int?>,
    assistantDelegate: MutableState<String?>,
    assistantPageDelegate: MutableState<String?>,
): (SettingsIndex.Target) -> Unit = { target ->
    settingsScreenOpen(
        queryDelegate, searchingDelegate, nodeOfDelegate, subOfDelegate, terminalDelegate, appearanceDelegate,
        appearanceTrailDelegate, pageDelegate, extraDelegate, assistantDelegate, assistantPageDelegate, target,
    )
}
