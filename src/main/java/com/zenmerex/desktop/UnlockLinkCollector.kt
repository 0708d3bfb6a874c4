/*
 * Handles the container's pending afterUnlock link once, when the lock flag emits false.
 */
package com.zenmerex.desktop

import kotlinx.coroutines.flow.FlowCollector

// После снятия блокировки обрабатываем ссылку, отложенную до разблокировки.
internal class UnlockLinkCollector(private val container: DesktopContainer) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) return
        val s = container.afterUnlock
        if (s != null) {
            // Cleared before handling, so a later false emission does not handle the same stored
            // link again.
            container.afterUnlock = null
            container.handleLink(s, true)
        }
    }
}
