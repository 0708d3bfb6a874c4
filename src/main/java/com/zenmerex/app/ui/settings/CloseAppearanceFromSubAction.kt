package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

/** Callback that closes an appearance sub-page via `closeAppearance`. */
internal fun closeAppearanceFromSubAction(
    appearance: MutableState<AppearanceSub?>,
    appearanceTrail: MutableState<String>,
): () -> Unit = { closeAppearance(appearance, appearanceTrail) }
