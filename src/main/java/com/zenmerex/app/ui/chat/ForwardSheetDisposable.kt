package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Clears the sheet's attached flag when the effect leaves composition. */
internal class ForwardSheetDisposable(
    private val attachedDelegate: MutableState<Boolean>,
) : DisposableEffectResult {
    /**
     * Also runs when the effect's keys change, before it restarts.
     */
    override fun dispose() {
        attachedDelegate.value = false
    }
}
