package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember

/**
 * Whether the message keyed by [k] should animate in: only once the chat is
 * ready and only if it hasn't been seen yet. It is marked as seen afterwards.
 */
private class ReadyCheck(
    private val seen: MutableSet<String>,
    private val ui: PeopleChatUi,
) {
    @Composable
    operator fun invoke(k: String): Boolean {
        // Remembered per k, so marking it seen below does not flip this back to false.
        val fresh = remember(k) { ui.ready && k !in seen }
        // Runs after the composition is applied.
        SideEffect(remember(seen, k) { SeenAction(seen, k) })
        return fresh
    }
}
