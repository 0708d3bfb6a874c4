/*
 * Same shape as ToggleMuteAction: invoking it calls toggleMute with the captured UI, sheet, scope,
 * client and session id, and the muted flag frozen at construction.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

private class ToggleMuteSheetAction(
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
