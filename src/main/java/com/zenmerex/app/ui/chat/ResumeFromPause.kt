/*
 * Asks the client to resume the paused agent with the given id; exceptions reach the caller.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Resumes a paused agent. */
private class ResumeFromPause : suspend (HappierClient, String) -> Unit {
    override suspend fun invoke(
        c: HappierClient,
        id: String,
    ) {
        c.resumeFromPause(id)
    }
}
