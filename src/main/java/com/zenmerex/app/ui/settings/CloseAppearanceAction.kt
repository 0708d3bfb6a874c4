package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

/** Callback that closes the current appearance page via `closeAppearance`. */
internal fun closeAppearanceAction(
    appearance: MutableState<AppearanceSub?>,
    appearanceTrail: MutableState<String>,
): () -> Unit = { closeAppearance(appearance, appearanceTrail) }
