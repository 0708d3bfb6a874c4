/*
 * Wraps toggleMute as a no-argument action; muted is fixed at construction, so each instance
 * always passes the value it was built with.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

private class ToggleMuteAction(
    private val ui: PeopleChatUi,
    private val muted: Boolean,
    private val scope: CoroutineScope,
    private val sheetUi: PeopleChatSheetUi,
    private val client: HappierClient,
    private val sessionId: String,
) : () -> Unit {
    override fun invoke() {
        toggleMute(ui, muted, scope, sheetUi, client, sessionId)
    }
}
