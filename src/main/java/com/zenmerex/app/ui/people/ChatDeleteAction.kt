/*
 * Marks a session for deletion by storing it in shared state. It only records which session was
 * picked and deletes nothing itself.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.SessionInfo

private class ChatDeleteAction(
    private val session: SessionInfo,
    private val deleting: MutableState<SessionInfo?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = session
    }
}
