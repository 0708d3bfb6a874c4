package com.zenmerex.desktop

import androidx.compose.runtime.DisposableEffectResult

import com.zenmerex.app.ui.chat.ChatRegistry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/** Disposes the chat registry, if any, and cancels its scope when the composition leaves. */
internal class ChatRegistryDisposer(
    private val registry: ChatRegistry?,
    private val registryScope: CoroutineScope,
) : DisposableEffectResult {
    override fun dispose() {
        // The registry is disposed before its scope is cancelled; the scope is cancelled even when
        // registry is null.
        registry?.dispose()
        registryScope.cancel()
    }
}
