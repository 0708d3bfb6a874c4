/*
 * No-argument callback that passes the captured session's id to onPick; the id is read on each
 * call.
 */
package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.model.SessionInfo

internal class PickSessionAction(
    private val onPick: (String) -> Unit,
    private val session: SessionInfo,
) : () -> Unit {
    override fun invoke() {
        onPick(session.id)
    }
}
