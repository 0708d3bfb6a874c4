package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

import com.zenmerex.app.AppPrefs

import kotlinx.coroutines.CoroutineScope

/** When a drag of the panel ends, the width it was left at is stored. */
internal fun panelWidthDragStopped(
    prefs: AppPrefs,
    panelWidth: MutableState<Dp>,
): suspend CoroutineScope.(Float) -> Unit = {
    prefs.setChatsPanelWidth(panelWidth.value)
}
