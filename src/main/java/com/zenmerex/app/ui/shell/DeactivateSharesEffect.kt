package com.zenmerex.app.ui.shell

import androidx.compose.runtime.DisposableEffectResult
import com.zenmerex.app.ui.chat.ChatRegistry

/** Deactivates the registry's shares once the shell leaves composition. */
internal class DeactivateSharesEffect(
    private val registry: ChatRegistry,
) : DisposableEffectResult {
    /**
     * Compose calls this when the shell leaves composition, not before.
     */
    override fun dispose() {
        registry.deactivateShares()
    }
}
