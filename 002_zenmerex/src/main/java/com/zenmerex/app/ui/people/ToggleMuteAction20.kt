/*
 * Binds toggleMute to captured values as a no-argument callback. The muted flag is fixed when the
 * instance is built, so an older instance keeps the value it was built with.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

internal class ToggleMuteAction20(
    private val ui: PeopleChatUi,
    private val muted: Boolean,
    private val scope: CoroutineScope,
    private val sheetUi: PeopleChatSheetUi,
    private val client: HappierClient,
    private val sessionId: String,
) : () -> Unit {
    override fun invoke() = toggleMute(ui, muted, scope, sheetUi, client, sessionId)
}
