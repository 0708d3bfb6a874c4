/*
 * Callback that forwards its six captured values, unchanged, to toggleMute each time it is
 * invoked.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

private class ToggleMute18(
    private val ui: PeopleChatUi,
    private val muted: Boolean,
    private val scope: CoroutineScope,
    private val sheetUi: PeopleChatSheetUi,
    private val client: HappierClient,
    private val sessionId: String,
) : (() -> Unit) {
    override fun invoke() = toggleMute(
            ui, muted, scope, sheetUi, client, sessionId,
        )
}
