/*
 * Passes atTop's current value to onTabsAtTop each time execute runs.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State

internal data class ChatSharedMediaTopStateNotifier(
    val onTabsAtTop: (Boolean) -> Unit,
    val atTop: State<Boolean>,
) {
    fun execute() {
        onTabsAtTop(atTop.value)
    }
}
