/*
 * Reports once per key whether a message is fresh, then marks the key seen after composition
 * commits.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember

@Composable
private fun peopleChatReadyCheck(
    k: String,
    seen: MutableSet<String>,
    ui: PeopleChatUi,
): Boolean {
    // remember(k) keeps the first answer, so the later seen.add(k) cannot turn it false on
    // recomposition.
    val fresh = remember(k) { ui.ready && k !in seen }
    SideEffect(remember(seen, k) { PeopleChatMarkSeen(seen, k) })
    return fresh
}
