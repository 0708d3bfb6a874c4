package com.zenmerex.app.ui.shell

import androidx.compose.runtime.DisposableEffectResult
import com.zenmerex.app.ui.chat.ChatRegistry

/** Clears the talks' default host on dispose, but only if the registry
 *  still points at *this* host. */
internal class DefaultHostEffect(
    private val registry: ChatRegistry,
    private val talkHost: Any,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check stops this dispose from clearing a newer host that another effect has
        // already set.
        if (registry.talks.defaultHost === talkHost) registry.talks.defaultHost = null
    }
}
