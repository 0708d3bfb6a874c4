package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

/** Callback that opens the given appearance page via `openAppearance`. */
internal fun openAppearanceAction(
    appearanceTrail: MutableState<String>,
    appearance: MutableState<AppearanceSub?>,
): (AppearanceSub) -> Unit = { openAppearance(appearanceTrail, appearance, it) }
