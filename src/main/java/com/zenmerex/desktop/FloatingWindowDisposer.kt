package com.zenmerex.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Closes the floating window fleet, if any, and clears its state when the composition leaves. */
internal class FloatingWindowDisposer(
    private val fleet: FloatingAssistantFleet?,
    private val floatingDelegate: MutableState<FloatingAssistantFleet?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Closes the captured fleet, then clears the shared state even if it now holds another
        // fleet.
        fleet?.close()
        floatingDelegate.value = null
    }
}
